/*
 * Update handler that stores chosen inline results from senders not on the blacklist into
 * ChosenInlineResults, one transaction per update.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.botkit.plugin.Plugin
import com.github.dorbelia.botkit.plugin.PluginUpdateHandler
import com.github.dorbelia.ktelegram.ChosenInlineResultUpdate
import com.github.dorbelia.ktelegram.Update

class ChosenInlineResultsCollector(private val blacklist: List<Long>) : PluginUpdateHandler {
    override suspend fun Plugin.handle(update: Update) {
        if (update is ChosenInlineResultUpdate) {
            // The cast throws if the handler runs under a plugin of another class; transaction is
            // called on the cast receiver.
            this as BotStatsPlugin
            if (update.chosenInlineResult.sender.id !in blacklist) {
                transaction {
                    ChosenInlineResults.add(update.chosenInlineResult)
                }
            }
        }
    }
}
