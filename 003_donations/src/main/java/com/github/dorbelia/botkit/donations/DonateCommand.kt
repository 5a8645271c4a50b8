/*
 * Handles Telegram message and channel-post updates for the donations plugin in two ways. It
 * matches configured bot commands and calls sendDonation, and it records successful payments whose
 * invoice payload equals INVOICE_PAYLOAD. The command check runs first, then the same message is
 * tested for a payment. The donator and the donation are stored in one plugin transaction before a
 * localized reply is sent.
 */
package com.github.dorbelia.botkit.donations

import com.github.dorbelia.botkit.plugin.Plugin
import com.github.dorbelia.botkit.plugin.PluginUpdateHandler
import com.github.dorbelia.botkit.plugin.languageCode
import com.github.dorbelia.botkit.plugin.localized
import com.github.dorbelia.botkit.plugin.templateMarkdownText
import com.github.dorbelia.ktelegram.ChannelPostUpdate
import com.github.dorbelia.ktelegram.Message
import com.github.dorbelia.ktelegram.MessageContent
import com.github.dorbelia.ktelegram.MessageEntity
import com.github.dorbelia.ktelegram.MessageUpdate
import com.github.dorbelia.ktelegram.ReplyMarkup
import com.github.dorbelia.ktelegram.SuccessfulPaymentMessage
import com.github.dorbelia.ktelegram.Text
import com.github.dorbelia.ktelegram.TextContent
import com.github.dorbelia.ktelegram.TextMessage
import com.github.dorbelia.ktelegram.Update
import com.github.dorbelia.ktelegram.getMe
import com.github.dorbelia.ktelegram.messageId
import com.github.dorbelia.ktelegram.sendMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class DonateCommand(private val config: Config) : PluginUpdateHandler {
    override suspend fun Plugin.handle(update: Update) {
        // The cast throws if this handler is registered on any plugin other than DonationsPlugin.
        val plugin = this as DonationsPlugin

        suspend fun Message.handleCommand() {
            if (this !is TextMessage) return
            // Only the first entity is inspected, and it must be a bot command.
            val entity = text.entities.firstOrNull() as? MessageEntity.BotCommand ?: return
            val (offset, length) = entity
            if (offset != 0) return
            // Skips the leading slash and splits off an addressed username: "/donate@mybot usd"
            // with length 13 gives name "donate" and botUsername "mybot".
            val command = text.substring(1, length).split('@', limit = 2)
            val name = command.first()
            val botUsername = command.getOrNull(1)
            // The rest of the text after the command, trimmed, so "usd" in the example above.
            val args = text.subSequence(length, text.length).trim() as Text
            // Each matching config entry sends its own reply, so a duplicated name sends twice.
            config.name.forEach {
                if (name.equals(it, ignoreCase = true)) {
                    // A command addressed to another bot is ignored
                    if (botUsername == null || botUsername == api.getMe().username) {
                        // With no argument, or a currency findCurrency does not resolve, the call
                        // without a currency is used.
                        val currency = if (args.isNotEmpty()) plugin.findCurrency(args.text) else null
                        if (currency != null) {
                            plugin.sendDonation(messageId, sender.languageCode, currency)
                        } else {
                            plugin.sendDonation(messageId, sender.languageCode)
                        }
                    }
                }
            }
        }

        // An empty name array turns off command handling but not payment recording.
        if (config.name.isNotEmpty()) {
            if (update is MessageUpdate) update.message.handleCommand()
            if (update is ChannelPostUpdate) update.message.handleCommand()
        }

        val message = when (update) {
            is MessageUpdate -> update.message
            is ChannelPostUpdate -> update.message
            else -> return
        }

        // The payload check skips payments for other invoices.
        if (message is SuccessfulPaymentMessage && message.successfulPayment.invoicePayload == INVOICE_PAYLOAD) {
            plugin.transaction {
                val sender = message.sender
                Donators.add(
                    sender.id,
                    message.successfulPayment.orderInfo?.name ?: sender.name
                )
                Donations.add(
                    sender.id,
                    message.successfulPayment.currency,
                    message.successfulPayment.totalAmount
                )
            }
            val text = config.message.localized(message.sender).templateMarkdownText(
                "message" to message
            )
            // The thank-you is sent as a reply to the payment message.
            api.sendMessage(message.messageId, text, config.replyMarkup)
        }
    }

    /**
     * The defaults give a "donate" command and an English thank-you text.
     */
    @Serializable
    data class Config(
        val name: Array<String> = arrayOf("donate"),
        val message: Map<String, MessageContent<*>> = mapOf(
            "en" to TextContent(Text("Thanks for the support!"))
        ),
        @SerialName("reply_markup")
        val replyMarkup: ReplyMarkup? = null,
    )
}
