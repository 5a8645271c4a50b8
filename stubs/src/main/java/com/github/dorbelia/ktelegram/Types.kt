// Stand-in for the Telegram Bot API client's types (com.github.dorbelia.ktelegram), which cannot be
// had: only what the plug-ins read, written from their calls.
package com.github.dorbelia.ktelegram

/**
 * Plain data holders that decodeUpdate fills and the send functions return; Message.messageId
 * pairs a message's chat with its id for replies.
 */
data class User(val id: Long, val name: String, val username: String? = null, val language: String? = null)

abstract class Chat {
    abstract val id: Long
}

data class PrivateChat(override val id: Long) : Chat()
data class Group(override val id: Long) : Chat()
data class Supergroup(override val id: Long) : Chat()
data class Channel(override val id: Long) : Chat()

/**
 * The chat an inline query was sent from.
 */
enum class ChatType { PRIVATE, GROUP, SUPERGROUP, CHANNEL }

sealed class Message {
    abstract val id: Long
    abstract val sender: User
    abstract val chat: Chat
}

data class TextMessage(override val id: Long, override val sender: User, override val chat: Chat, val text: Text) : Message()

data class SuccessfulPaymentMessage(
    override val id: Long,
    override val sender: User,
    override val chat: Chat,
    val successfulPayment: SuccessfulPayment
) : Message()

data class InvoiceMessage(
    override val id: Long,
    override val sender: User,
    override val chat: Chat,
    val title: String,
    val description: String,
    val currency: String,
    val totalAmount: Long
) : Message()

val Message.messageId get() = MessageId(ChatId(chat.id), id)

/**
 * Text with its entities. subSequence keeps the entities that lie inside the range, so trimming a
 * Text gives a Text.
 */
data class Text(val text: String, val entities: List<MessageEntity> = emptyList()) : CharSequence {
    override val length get() = text.length
    override fun get(index: Int) = text[index]
    override fun subSequence(startIndex: Int, endIndex: Int) = Text(
        text.substring(startIndex, endIndex),
        entities.filter { it.offset >= startIndex && it.offset + it.length <= endIndex }.map { it.shift(-startIndex) }
    )

    override fun toString() = text

    companion object
}

sealed class MessageEntity {
    abstract val offset: Int
    abstract val length: Int

    data class BotCommand(override val offset: Int, override val length: Int) : MessageEntity()
    data class Bold(override val offset: Int, override val length: Int) : MessageEntity()
    data class Italic(override val offset: Int, override val length: Int) : MessageEntity()
    data class Other(val type: String, override val offset: Int, override val length: Int) : MessageEntity()

    fun shift(by: Int) = when (this) {
        is BotCommand -> copy(offset = offset + by)
        is Bold -> copy(offset = offset + by)
        is Italic -> copy(offset = offset + by)
        is Other -> copy(offset = offset + by)
    }
}

/**
 * An inline query from the sender's own private chat has chat_type "sender" in the Bot API, which
 * ChatType lacks, so decodeUpdate leaves chatType null for it.
 */
data class InlineQuery(val id: String, val sender: User, val query: String, val chatType: ChatType? = null)
data class ChosenInlineResult(val resultId: String, val sender: User, val query: String)
data class PreCheckoutQuery(val id: String, val sender: User, val currency: String, val totalAmount: Long, val invoicePayload: String)
data class OrderInfo(val name: String? = null)
data class SuccessfulPayment(val currency: String, val totalAmount: Long, val invoicePayload: String, val orderInfo: OrderInfo? = null)

abstract class Update
data class MessageUpdate(val message: Message) : Update()
data class ChannelPostUpdate(val message: Message) : Update()
data class InlineQueryUpdate(val inlineQuery: InlineQuery) : Update()
data class ChosenInlineResultUpdate(val chosenInlineResult: ChosenInlineResult) : Update()
data class PreCheckoutQueryUpdate(val preCheckoutQuery: PreCheckoutQuery) : Update()
