/*
 * Records bot commands sent in text messages and channel posts into the Commands table. Both
 * update kinds follow one path: the first entity must be a bot command at offset 0, its name is
 * split from an optional bot username, and it is saved in the plugin's transaction only if the
 * sender isn't blacklisted, the command targets this bot and a pattern matches.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.botkit.plugin.Plugin
import com.github.dorbelia.botkit.plugin.PluginUpdateHandler
import com.github.dorbelia.ktelegram.ChannelPostUpdate
import com.github.dorbelia.ktelegram.MessageEntity
import com.github.dorbelia.ktelegram.MessageUpdate
import com.github.dorbelia.ktelegram.TextMessage
import com.github.dorbelia.ktelegram.Update
import com.github.dorbelia.ktelegram.getMe

class CommandsCollector(private val blacklist: List<Long>, private val commands: List<Regex>) : PluginUpdateHandler {

    override suspend fun Plugin.handle(update: Update) {
        when (update) {
            is MessageUpdate -> {
                val message = update.message
                if (message !is TextMessage) {
                    return
                }

                val text = message.text
                // Only the first entity is checked, so a command that appears later in the text is
                // ignored.
                val commandInfo = (text.entities.firstOrNull() as? MessageEntity.BotCommand) ?: return
                val (offset, length) = commandInfo
                if (offset != 0) {
                    return
                }

                // Skips the leading slash and splits once on '@': for "/stats@mybot now" with
                // length 12 this gives ["stats", "mybot"].
                val command = text.substring(1, length).split('@', limit = 2)
                val commandName = command.first()
                val botUsername = command.getOrNull(1)

                // Throws ClassCastException unless the plugin receiving the update is a
                // BotStatsPlugin.
                val plugin = this as BotStatsPlugin
                // getMe is called only when a username was given, and Regex.matches needs the
                // whole command name to match, not just part of it.
                if (message.sender.id !in blacklist &&
                    (botUsername == null || botUsername == api.getMe().username) &&
                    commands.any { it.matches(commandName) }) {
                    plugin.transaction { Commands.add(message, commandName) }
                }
            }
            is ChannelPostUpdate -> {
                val message = update.message
                if (message !is TextMessage) {
                    return
                }

                val text = message.text
                val commandInfo = (text.entities.firstOrNull() as? MessageEntity.BotCommand) ?: return
                val (offset, length) = commandInfo
                if (offset != 0) {
                    return
                }

                val command = text.substring(1, length).split('@', limit = 2)
                val commandName = command.first()
                val botUsername = command.getOrNull(1)

                val plugin = this as BotStatsPlugin
                if (message.sender.id !in blacklist &&
                    (botUsername == null || botUsername == api.getMe().username) &&
                    commands.any { it.matches(commandName) }) {
                    plugin.transaction { Commands.add(message, commandName) }
                }
            }
        }
    }
}
