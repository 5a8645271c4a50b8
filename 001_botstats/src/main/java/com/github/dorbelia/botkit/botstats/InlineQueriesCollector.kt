/*
 * Handles only inline query updates and stores each one through InlineQueries inside a
 * transaction, unless the sender's id is in the blacklist.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.botkit.plugin.Plugin
import com.github.dorbelia.botkit.plugin.PluginUpdateHandler
import com.github.dorbelia.ktelegram.InlineQueryUpdate
import com.github.dorbelia.ktelegram.Update

class InlineQueriesCollector(private val blacklist: List<Long>) : PluginUpdateHandler {
    override suspend fun Plugin.handle(update: Update) {
        if (update !is InlineQueryUpdate) return
        val inlineQuery = update.inlineQuery
        // Throws ClassCastException if the receiving plugin is not a BotStatsPlugin.
        this as BotStatsPlugin
        if (inlineQuery.sender.id !in blacklist) {
            transaction { InlineQueries.add(inlineQuery) }
        }
    }
}
