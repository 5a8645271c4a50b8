/*
 * Answers a bot command with usage statistics gathered over the plugin's configured duration. The
 * handler takes the message from a message or channel-post update, then requires it to be a text
 * message whose first entity is a bot command at offset 0. It splits the command into a name and
 * an optional bot username and counts how many configured names match. For each match it checks
 * the username, runs all counts and leaderboards in one plugin transaction, renders them into the
 * configured template and sends the result as a reply.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.botkit.plugin.Plugin
import com.github.dorbelia.botkit.plugin.PluginUpdateHandler
import com.github.dorbelia.botkit.plugin.templateMarkdown
import com.github.dorbelia.ktelegram.ChannelPostUpdate
import com.github.dorbelia.ktelegram.MessageEntity
import com.github.dorbelia.ktelegram.MessageUpdate
import com.github.dorbelia.ktelegram.Text
import com.github.dorbelia.ktelegram.TextMessage
import com.github.dorbelia.ktelegram.Update
import com.github.dorbelia.ktelegram.getMe
import com.github.dorbelia.ktelegram.messageId
import com.github.dorbelia.ktelegram.sendTextMessage
import kotlinx.serialization.Serializable

class StatsCommand(private val config: Config) : PluginUpdateHandler {

    override suspend fun Plugin.handle(update: Update) {
        val message = when (update) {
            is MessageUpdate -> {
                update.message
            }
            is ChannelPostUpdate -> {
                update.message
            }
            else -> {
                return
            }
        }
        if (message !is TextMessage) {
            return
        }
        val text = message.text

        // Takes the offset and length of the first entity only; no entities, or a first entity of
        // another kind, ends handling.
        val (offset, length) = text.entities.firstOrNull() as? MessageEntity.BotCommand ?: return
        if (offset != 0) {
            return
        }

        // Skips the leading slash and stops at the command's length, so "/stats@MyBot" (length 12)
        // gives "stats@MyBot", which splits into "stats" and "MyBot"; limit 2 leaves any further
        // '@' in the username part.
        val command = text.subSequence(1, length).split('@', limit = 2)
        val name = command.first()
        val botUsername = command.getOrNull(1)

        with(api) {
            // Each matching name replies once; no configured names accepts no command
            val matches = config.name.count { name.equals(it, ignoreCase = true) }
            repeat(matches) {
                // A given username must equal the bot's own exactly, with case; getMe is called
                // again for each match, and a command without a username is accepted by this bot.
                if (botUsername != null && getMe().username != botUsername) {
                    return@repeat
                }

                // The handler must run inside a BotStatsPlugin, or this cast throws.
                val plugin = this@handle as BotStatsPlugin

                plugin.transaction {
                    val messagesCount = Messages.count(plugin.duration)
                    val commandsCount = Commands.count(plugin.duration)
                    val inlineQueryCount = InlineQueries.count(plugin.duration)
                    val chosenInlineResultCount = ChosenInlineResults.count(plugin.duration)
                    // The commands leaderboard keeps up to 20 entries; the other leaderboards keep
                    // up to 5.
                    val commandsLeaderboard = Commands.leaderboard(plugin.duration, 20)
                    val messagesLeaderboard = Messages.leaderboard(plugin.duration, 5)
                    val inlineQueryLeaderboard = InlineQueries.leaderboard(plugin.duration, 5)
                    val chosenInlineResultLeaderboard = ChosenInlineResults.leaderboard(plugin.duration, 5)
                    val uniqueUsers = uniqueUsers(plugin.duration)
                    // Each pair binds a template variable, so these keys must match the names used
                    // in config.message.
                    val reply = Text.templateMarkdown(
                        config.message,
                        "messagesCount" to messagesCount,
                        "commandsCount" to commandsCount,
                        "inlineQueryCount" to inlineQueryCount,
                        "chosenInlineResultCount" to chosenInlineResultCount,
                        "commandsLeaderboard" to commandsLeaderboard,
                        "messagesLeaderboard" to messagesLeaderboard,
                        "inlineQueryLeaderboard" to inlineQueryLeaderboard,
                        "chosenInlineResultLeaderboard" to chosenInlineResultLeaderboard,
                        "uniqueUsers" to uniqueUsers
                    )

                    // Sends the reply to the triggering message by its id.
                    sendTextMessage(message.messageId, reply)
                }
            }
        }
    }

    /**
     * No names are configured by default, so no command is answered until some are set. The
     * template uses FreeMarker syntax, where ${'$'} keeps a literal dollar sign out of Kotlin
     * interpolation. Leaderboard items are read through first and second, and each extra section
     * shows only when its count is above zero.
     */
    @Serializable
    data class Config(
        val name: Array<String> = emptyArray(),
        val message: String = """*Weekly statistics*
            |*${'$'}{uniqueUsers}* unique users
            |*${'$'}{commandsCount}* commands executed<#if (inlineQueryCount > 0)>
            |*${'$'}{inlineQueryCount}* inline queries</#if><#if (chosenInlineResultCount > 0)>
            |*${'$'}{chosenInlineResultCount}* chosen inline results</#if><#if (commandsCount > 0)>

            |*Most used commands*
            |<#list commandsLeaderboard as command>${'$'}{command?index + 1}. ${'$'}{command.first} - ${'$'}{command.second}<#sep>
            |</#list></#if><#if (inlineQueryCount > 0)>

            |*Most used queries*
            |<#list inlineQueryLeaderboard as queries>${'$'}{queries?index + 1}. ${'$'}{queries.first} - ${'$'}{queries.second}<#sep>
            |</#list></#if><#if (chosenInlineResultCount > 0)>

            |*Most chosen results*
            |<#list chosenInlineResultLeaderboard as result>${'$'}{result?index + 1}. ${'$'}{result.first} - ${'$'}{result.second}<#sep>
            |</#list></#if>""".trimMargin()
    )
}
