// Stand-in for the Telegram Bot API client's contents, keyboards and currencies
// (com.github.dorbelia.ktelegram), which cannot be had: only what the plug-ins call.
package com.github.dorbelia.ktelegram

import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

data class ChatId(val id: Long)
data class MessageId(val chatId: ChatId, val messageId: Long)

/**
 * What a message is sent with; M is the message Telegram returns for it.
 */
@Serializable(with = MessageContent.PlainSerializer::class)
abstract class MessageContent<out M : Message> {
    abstract fun message(id: Long, sender: User, chat: Chat): M

    /**
     * A config's message is a plain string: the text of a TextContent.
     */
    object PlainSerializer : KSerializer<MessageContent<*>> {
        override val descriptor = PrimitiveSerialDescriptor("MessageContent", PrimitiveKind.STRING)
        override fun serialize(encoder: Encoder, value: MessageContent<*>) = encoder.encodeString((value as TextContent).text.text)
        override fun deserialize(decoder: Decoder) = TextContent(Text(decoder.decodeString()))
    }
}

data class TextContent(val text: Text) : MessageContent<TextMessage>() {
    override fun message(id: Long, sender: User, chat: Chat) = TextMessage(id, sender, chat, text)
    override fun toString() = "TextContent(text=$text, entities=${text.entities})"
}

data class InvoiceContent(
    val title: String,
    val description: String,
    val payload: String,
    val providerToken: String,
    val currency: String,
    val prices: List<LabeledPrice>,
    val photoUrl: String? = null,
    val photoSize: Int? = null,
    val photoWidth: Int? = null,
    val photoHeight: Int? = null,
    val needName: Boolean = false,
    val providerData: String? = null,
    val maxTipAmount: Long? = null,
    val suggestedTipAmounts: List<Long>? = null,
) : MessageContent<InvoiceMessage>() {
    override fun message(id: Long, sender: User, chat: Chat) =
        InvoiceMessage(id, sender, chat, title, description, currency, prices.sumOf { it.amount })
}

/**
 * The invoice of an inline query result has the same fields as a sent one.
 */
typealias InlineInvoiceContent = InvoiceContent

sealed class InlineQueryResult {
    data class Article(
        val id: String,
        val title: String,
        val messageContent: InlineInvoiceContent,
        val replyMarkup: InlineKeyboard? = null,
        val url: String? = null,
        val hideUrl: Boolean = false,
        val description: String? = null,
        val thumbUrl: String? = null,
        val thumbWidth: Int? = null,
        val thumbHeight: Int? = null,
    ) : InlineQueryResult()
}

@Serializable
data class LabeledPrice(val label: String, val amount: Long)

@Serializable
sealed class ReplyMarkup

/**
 * Each button is its Bot API object, such as {"text": "Site", "url": "https://example.org"}.
 */
@Serializable
@SerialName("inline_keyboard")
data class InlineKeyboard(@SerialName("inline_keyboard") val inlineKeyboard: List<List<Map<String, String>>>) : ReplyMarkup()

/**
 * A currency by its ISO 4217 code; fraction digits and symbols come from java.util.Currency.
 */
class Currency private constructor(private val currency: java.util.Currency) {
    /**
     * The symbol most used in the countries that use the currency, such as "€" for EUR and "$" for
     * USD.
     */
    val native: String by lazy {
        Locale.getAvailableLocales()
            .filter { it.country.length == 2 && runCatching { java.util.Currency.getInstance(it) }.getOrNull() == currency }
            .groupingBy(currency::getSymbol).eachCount().maxByOrNull { it.value }?.key ?: currency.symbol
    }

    /**
     * amount is in the smallest unit: 200 EUR is €2.00.
     */
    fun format(amount: Long) = native + BigDecimal.valueOf(amount, currency.defaultFractionDigits.coerceAtLeast(0)).toPlainString()

    override fun toString(): String = currency.currencyCode

    companion object {
        private val known = ConcurrentHashMap<java.util.Currency, Currency>()

        /**
         * One instance a currency, so its native symbol is looked up once.
         */
        fun fromCode(code: String) =
            runCatching { java.util.Currency.getInstance(code) }.getOrNull()?.let { known.getOrPut(it) { Currency(it) } }
        fun format(code: String, amount: Long) = fromCode(code)?.format(amount)
    }
}
