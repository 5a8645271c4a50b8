// Stand-in for the Telegram Bot API client (com.github.dorbelia.ktelegram), which cannot be had, and
// for the Telegram server, which is not there: each call is printed as one line and kept in calls,
// and a sent message comes back as Telegram would build it.
package com.github.dorbelia.ktelegram

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * No request reaches a network: call records each one, send picks a chat kind from the id and
 * numbers the message, and decodeUpdate builds updates from Bot API JSON, throwing on shapes it
 * does not know.
 */
class TelegramApi(val me: User) {
    val calls = mutableListOf<String>()
    private var lastMessageId = 0L

    fun call(line: String) {
        calls += line.replace("\n", "\\n")
        println(calls.last())
    }

    fun <M : Message> send(chatId: ChatId, content: MessageContent<M>, replyTo: Long?, replyMarkup: ReplyMarkup?): M {
        call("sendMessage chat=${chatId.id} reply_to=$replyTo $content reply_markup=$replyMarkup")
        // Telegram's chat ids: users are positive, supergroups and channels start at -10^12.
        val chat = when {
            chatId.id > 0 -> PrivateChat(chatId.id)
            // Telegram gives channels ids in the supergroup range, so a channel is built as a
            // Supergroup here.
            chatId.id > -1_000_000_000_000 -> Group(chatId.id)
            else -> Supergroup(chatId.id)
        }
        // Ids come from one counter over all chats, starting at 1, whereas Telegram numbers
        // messages per chat.
        return content.message(++lastMessageId, me, chat)
    }
}

suspend fun TelegramApi.getMe(): User = me.also { call("getMe") }

suspend fun <M : Message> TelegramApi.sendMessage(
    chatId: ChatId,
    content: MessageContent<M>,
    replyToMessageId: Long? = null,
    replyMarkup: ReplyMarkup? = null,
    disableNotification: Boolean = false,
    allowSendingWithoutReply: Boolean = false
): M = send(chatId, content, replyToMessageId, replyMarkup)

suspend fun <M : Message> TelegramApi.sendMessage(
    replyToMessageId: MessageId,
    content: MessageContent<M>,
    replyMarkup: ReplyMarkup? = null,
    disableNotification: Boolean = false,
    allowSendingWithoutReply: Boolean = false
): M = send(replyToMessageId.chatId, content, replyToMessageId.messageId, replyMarkup)

suspend fun TelegramApi.sendTextMessage(replyToMessageId: MessageId, text: Text) =
    sendMessage(replyToMessageId, TextContent(text))

/**
 * Always answers ok=true; the Bot API also lets a bot decline.
 */
suspend fun TelegramApi.answerPreCheckoutQuery(id: String) = call("answerPreCheckoutQuery id=$id ok=true")

/**
 * Decodes one update from its Bot API JSON.
 */
fun decodeUpdate(json: String): Update {
    val update = Json.parseToJsonElement(json).jsonObject
    fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
    fun JsonObject.optional(key: String) = get(key)?.jsonPrimitive?.content
    fun JsonObject.number(key: String) = getValue(key).jsonPrimitive.long
    fun JsonObject.obj(key: String) = getValue(key).jsonObject
    fun user(o: JsonObject) = User(
        o.number("id"),
        o.optional("title") ?: listOfNotNull(o.optional("first_name"), o.optional("last_name")).joinToString(" "),
        o.optional("username"),
        o.optional("language_code")
    )
    fun message(o: JsonObject): Message {
        val chat = o.obj("chat")
        val chatId = chat.number("id")
        val chatOf = when (chat.optional("type")) {
            "private" -> PrivateChat(chatId)
            "group" -> Group(chatId)
            "supergroup" -> Supergroup(chatId)
            else -> Channel(chatId)
        }
        // A channel post has no sender; it is the channel's own.
        val sender = user((o["from"] ?: o["sender_chat"] ?: chat).jsonObject)
        val id = o.number("message_id")
        o["successful_payment"]?.jsonObject?.let {
            return SuccessfulPaymentMessage(id, sender, chatOf, SuccessfulPayment(
                it.string("currency"),
                it.number("total_amount"),
                it.string("invoice_payload"),
                it["order_info"]?.jsonObject?.let { info -> OrderInfo(info.optional("name")) }
            ))
        }
        val entities = o["entities"]?.jsonArray.orEmpty().map {
            val e = it.jsonObject
            val offset = e.number("offset").toInt()
            val length = e.number("length").toInt()
            when (val type = e.string("type")) {
                "bot_command" -> MessageEntity.BotCommand(offset, length)
                "bold" -> MessageEntity.Bold(offset, length)
                "italic" -> MessageEntity.Italic(offset, length)
                else -> MessageEntity.Other(type, offset, length)
            }
        }
        return TextMessage(id, sender, chatOf, Text(o.optional("text") ?: error("Unsupported message: $o"), entities))
    }
    update["message"]?.let { return MessageUpdate(message(it.jsonObject)) }
    update["channel_post"]?.let { return ChannelPostUpdate(message(it.jsonObject)) }
    update["inline_query"]?.jsonObject?.let {
        val chatType = ChatType.entries.find { type -> type.name.equals(it.optional("chat_type"), true) }
        return InlineQueryUpdate(InlineQuery(it.string("id"), user(it.obj("from")), it.string("query"), chatType))
    }
    update["chosen_inline_result"]?.jsonObject?.let {
        return ChosenInlineResultUpdate(ChosenInlineResult(it.string("result_id"), user(it.obj("from")), it.string("query")))
    }
    update["pre_checkout_query"]?.jsonObject?.let {
        return PreCheckoutQueryUpdate(PreCheckoutQuery(
            it.string("id"),
            user(it.obj("from")),
            it.string("currency"),
            it.number("total_amount"),
            it.string("invoice_payload")
        ))
    }
    error("Unsupported update: $json")
}
