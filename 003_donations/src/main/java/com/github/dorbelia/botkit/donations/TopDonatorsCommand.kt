/*
 * Replies to a bot command with a leaderboard of top donators for each currency that has any. The
 * handler takes a text message or channel post, requires a bot command entity at offset zero, and
 * compares its name to the configured names. If the command names a bot, it must match the bot's
 * own username. Each match pulls ranked donators from the owning DonationsPlugin and renders them
 * through a localized template chosen for the sender.
 */
package com.github.dorbelia.botkit.donations

import com.github.dorbelia.botkit.plugin.Plugin
import com.github.dorbelia.botkit.plugin.PluginUpdateHandler
import com.github.dorbelia.botkit.plugin.localized
import com.github.dorbelia.botkit.plugin.templateMarkdownText
import com.github.dorbelia.ktelegram.ChannelPostUpdate
import com.github.dorbelia.ktelegram.Currency
import com.github.dorbelia.ktelegram.Message
import com.github.dorbelia.ktelegram.MessageContent
import com.github.dorbelia.ktelegram.MessageEntity
import com.github.dorbelia.ktelegram.MessageUpdate
import com.github.dorbelia.ktelegram.ReplyMarkup
import com.github.dorbelia.ktelegram.TelegramApi
import com.github.dorbelia.ktelegram.Text
import com.github.dorbelia.ktelegram.TextContent
import com.github.dorbelia.ktelegram.TextMessage
import com.github.dorbelia.ktelegram.Update
import com.github.dorbelia.ktelegram.getMe
import com.github.dorbelia.ktelegram.messageId
import com.github.dorbelia.ktelegram.sendMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

data class TopDonatorsCommand(
    private val config: Config
) : PluginUpdateHandler {
    override suspend fun Plugin.handle(update: Update) {
        // An empty name array turns the command off.
        if (config.name.isEmpty()) return
        val message = when (update) {
            is MessageUpdate -> update.message
            is ChannelPostUpdate -> update.message
            else -> return
        }

        if (message !is TextMessage) return

        val text = message.text
        // Only the first entity is checked, so a command that does not lead the text is ignored.
        val commandEntity = text.entities.firstOrNull()

        if (commandEntity !is MessageEntity.BotCommand) return
        val (offset, length) = commandEntity
        if (offset != 0) return

        // Because the offset is zero, length is also the end index: "/top@MyBot" (length 10) gives
        // "top@MyBot", which splits into "top" and "MyBot".
        val command = text.subSequence(1, length).split('@', limit = 2)
        val commandName = command.first()
        val botUsername = command.getOrNull(1)

        // Replies once for every configured name that matches the command
        config.name.forEach {
            if (commandName.equals(it, ignoreCase = true) &&
                    (botUsername == null || api.getMe().username == botUsername)) {
                sendTopDonators(this, api, message)
            }
        }
    }

    private suspend fun sendTopDonators(plugin: Plugin, api: TelegramApi, message: Message) {
        // This cast throws unless the handler is registered on a DonationsPlugin.
        val donationsPlugin = plugin as DonationsPlugin
        // Pairs each currency with its ranked donators and drops currencies with none, so the
        // template's else branch shows when no currency qualifies.
        val topDonators = donationsPlugin.currencies
            .asSequence()
            .associateTo(mutableMapOf()) { Currency.fromCode(it) to donationsPlugin.topDonatorsWithName(it) }
            .filterValues { it.isNotEmpty() }
            .toList()

        val template = config.message.localized(message.sender)
        api.sendMessage(
            message.messageId,
            template.templateMarkdownText("topDonators" to topDonators),
            config.replyMarkup
        )
    }

    /**
     * The default template uses FreeMarker syntax, with each entry numbered from 1; the ${'$'}
     * escapes stop Kotlin from interpolating the placeholders.
     */
    @Serializable
    data class Config(
        val name: Array<String> = arrayOf("topdonators"),
        val message: Map<String, MessageContent<*>> = mapOf("en" to TextContent(
            Text(
                """
                   |<#list topDonators as leaderboard>*Top Donators*
                   |<#list leaderboard.second as user>*${'$'}{user?index + 1}.* ${'$'}{user.first} - ${'$'}{user.second}<#sep>
                   |</#list><#sep>
                   |
                   |<#else>*Wow, such empty.*</#list>
                """.trimMargin()
            )
        )),
        @SerialName("reply_markup")
        val replyMarkup: ReplyMarkup? = null
    )
}
