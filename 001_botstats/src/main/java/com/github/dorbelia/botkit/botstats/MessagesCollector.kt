/*
 * Keeps only text messages from senders outside the blacklist whose text fully matches a
 * configured pattern, and stores each one through the plugin's transaction.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.botkit.plugin.Plugin
import com.github.dorbelia.botkit.plugin.PluginUpdateHandler
import com.github.dorbelia.ktelegram.MessageUpdate
import com.github.dorbelia.ktelegram.TextMessage
import com.github.dorbelia.ktelegram.Update

class MessagesCollector(private val blacklist: List<Long>,
                        private val messages: List<Regex>) : PluginUpdateHandler {

    override suspend fun Plugin.handle(update: Update) {
        if (update !is MessageUpdate) return

        val message = update.message
        // The cast assumes this handler is attached only to a BotStatsPlugin.
        val plugin = this as BotStatsPlugin

        if (message !is TextMessage) return
        if (message.sender.id in blacklist) return
        if (messages.none { it.matches(message.text) }) return

        plugin.transaction {
            Messages.add(message)
        }
    }
}
