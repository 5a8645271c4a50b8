/*
 * Loads a donations setup from donations.json, checks it, opens a SQLite database and registers
 * the donate, top-donators and payment handlers. The setup holds a provider token, one Donation
 * bundle of texts per language and one Prices entry per currency. Each invoice builder or sender
 * looks up the Prices of a currency and the bundle of a language, then fills an invoice with the
 * shared payload and token. The query methods run Donations or Donators lookups inside transaction
 * on the database opened in init. init must finish before any other member is used, because it
 * sets every lateinit field. The file annotation applies MessageContent.PlainSerializer to the
 * serializable classes in this file.
 */
@file:UseSerializers(MessageContent.PlainSerializer::class)

package com.github.dorbelia.botkit.donations

import com.github.dorbelia.botkit.plugin.Plugin
import com.github.dorbelia.botkit.plugin.exception
import com.github.dorbelia.botkit.plugin.file
import com.github.dorbelia.botkit.plugin.localized
import com.github.dorbelia.botkit.plugin.readJsonFileAs
import com.github.dorbelia.botkit.plugin.registerUpdateHandlers
import com.github.dorbelia.ktelegram.ChatId
import com.github.dorbelia.ktelegram.Currency
import com.github.dorbelia.ktelegram.InlineInvoiceContent
import com.github.dorbelia.ktelegram.InlineKeyboard
import com.github.dorbelia.ktelegram.InlineQueryResult
import com.github.dorbelia.ktelegram.InvoiceContent
import com.github.dorbelia.ktelegram.InvoiceMessage
import com.github.dorbelia.ktelegram.LabeledPrice
import com.github.dorbelia.ktelegram.MessageContent
import com.github.dorbelia.ktelegram.MessageId
import com.github.dorbelia.ktelegram.sendMessage
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

/**
 * Every invoice built in this file carries this string as its payload.
 */
const val INVOICE_PAYLOAD = "DonationsPlugin"

/**
 * One instance holds the loaded configuration and the database handle that all of its methods
 * share.
 */
class DonationsPlugin: Plugin() {
    /**
     * Set only in init; reading this or the other lateinit fields before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var providerToken: String
    private lateinit var donations: Map<String, Donation>
    private lateinit var prices: Map<String, Prices>
    private lateinit var database: Database

    /**
     * Only currencies that have a prices entry count, and init has checked that each of them is a
     * known ISO code.
     */
    val currencies: Set<String>
        get() = prices.keys

    /**
     * A known ISO code with an entry in prices is returned as given. Otherwise the input is
     * matched against the native value of each configured currency. Returns null when nothing
     * matches.
     */
    fun findCurrency(currency: String): String? {
        // Both tests must pass: "EUR" comes back unchanged only if Currency knows the code and
        // prices has an "EUR" entry.
        if (Currency.fromCode(currency) != null && currency in currencies) {
            return currency
        }
        // find returns the first configured currency whose native value equals the input, or null
        // when none does.
        return currencies.find { Currency.fromCode(it)?.native == currency }
    }

    /**
     * The article embeds the same invoice that inlineInvoiceContent builds, and every
     * builder here uses INVOICE_PAYLOAD, so keep the copies in step.
     */
    fun inlineQueryResultArticle(
        id: String = "DonationsPlugin",
        languageCode: String? = null,
        currency: String = donations.localized(languageCode).currency
    ): InlineQueryResult.Article {
        // The default currency is a bundle's own, which init has checked against prices, but an
        // explicit argument can still miss and end here in exception.
        val price = prices[currency] ?: exception("Unknown currency '$currency'")
        val bundle = donations.localized(languageCode)
        // The unnamed null and false bind by position to the Article parameters between
        // replyMarkup and description, so they must keep their place. The thumbnail reuses the
        // bundle's photo URL and size.
        return InlineQueryResult.Article(
            id = id,
            title = bundle.inlineTitle,
            messageContent = InlineInvoiceContent(
                title = bundle.title,
                description = bundle.description,
                payload = INVOICE_PAYLOAD,
                providerToken = providerToken,
                currency = currency,
                prices = price.prices,
                photoUrl = bundle.photoUrl,
                photoSize = bundle.photoSize,
                photoWidth = bundle.photoWidth,
                photoHeight = bundle.photoHeight,
                needName = bundle.needName,
                providerData = bundle.providerData,
                maxTipAmount = price.maxTipAmount,
                suggestedTipAmounts = price.suggestedTipAmounts,
            ),
            replyMarkup = bundle.replyMarkup,
            null,
            false,
            description = bundle.inlineDescription,
            thumbUrl = bundle.photoUrl,
            thumbWidth = bundle.photoWidth,
            thumbHeight = bundle.photoHeight
        )
    }

    /**
     * Builds the same invoice as the article, but hands back the bundle's keyboard beside it so
     * the caller can attach the markup.
     */
    fun inlineInvoiceContent(
        languageCode: String? = null,
        currency: String = donations.localized(languageCode).currency
    ): Pair<InlineInvoiceContent, InlineKeyboard?> {
        val price = prices[currency] ?: exception("Unknown currency '$currency'")
        val bundle = donations.localized(languageCode)
        return InlineInvoiceContent(
            title = bundle.title,
            description = bundle.description,
            payload = INVOICE_PAYLOAD,
            providerToken = providerToken,
            currency = currency,
            prices = price.prices,
            photoUrl = bundle.photoUrl,
            photoSize = bundle.photoSize,
            photoWidth = bundle.photoWidth,
            photoHeight = bundle.photoHeight,
            needName = bundle.needName,
            providerData = bundle.providerData,
            maxTipAmount = price.maxTipAmount,
            suggestedTipAmounts = price.suggestedTipAmounts,
        ) to bundle.replyMarkup
    }

    /**
     * Builds the invoice for a normal message and returns it paired with the bundle's keyboard,
     * with the same currency lookup and failure as the inline builders.
     */
    fun invoiceContent(
        languageCode: String? = null,
        currency: String = donations.localized(languageCode).currency
    ): Pair<InvoiceContent, InlineKeyboard?> {
        val price = prices[currency] ?: exception("Unknown currency '$currency'")
        val bundle = donations.localized(languageCode)
        return InvoiceContent(
            title = bundle.title,
            description = bundle.description,
            payload = INVOICE_PAYLOAD,
            providerToken = providerToken,
            currency = currency,
            prices = price.prices,
            photoUrl = bundle.photoUrl,
            photoSize = bundle.photoSize,
            photoWidth = bundle.photoWidth,
            photoHeight = bundle.photoHeight,
            needName = bundle.needName,
            providerData = bundle.providerData,
            maxTipAmount = price.maxTipAmount,
            suggestedTipAmounts = price.suggestedTipAmounts,
        ) to bundle.replyMarkup
    }

    /**
     * Sends the invoice as a reply. By default the message is still sent if the replied-to message
     * is missing, and notifications stay on.
     */
    suspend fun sendDonation(
        replyToMessageId: MessageId,
        languageCode: String? = null,
        currency: String = donations.localized(languageCode).currency,
        disableNotification: Boolean = false,
        allowSendingWithoutReply: Boolean = true
    ): InvoiceMessage {
        val price = prices[currency] ?: exception("Unknown currency '$currency'")
        val bundle = donations.localized(languageCode)
        return api.sendMessage(
            replyToMessageId = replyToMessageId,
            content = InvoiceContent(
                title = bundle.title,
                description = bundle.description,
                payload = INVOICE_PAYLOAD,
                providerToken = providerToken,
                currency = currency,
                prices = price.prices,
                photoUrl = bundle.photoUrl,
                photoSize = bundle.photoSize,
                photoWidth = bundle.photoWidth,
                photoHeight = bundle.photoHeight,
                needName = bundle.needName,
                providerData = bundle.providerData,
                maxTipAmount = price.maxTipAmount,
                suggestedTipAmounts = price.suggestedTipAmounts,
            ),
            replyMarkup = bundle.replyMarkup,
            disableNotification = disableNotification,
            allowSendingWithoutReply = allowSendingWithoutReply
        )
    }

    /**
     * Sends the invoice straight to a chat. The unnamed null after content binds to the next
     * positional parameter of sendMessage.
     */
    suspend fun sendDonation(
        chatId: ChatId,
        languageCode: String? = null,
        currency: String = donations.localized(languageCode).currency,
        disableNotification: Boolean = false,
        allowSendingWithoutReply: Boolean = true
    ): InvoiceMessage {
        val price = prices[currency] ?: exception("Unknown currency '$currency'")
        val bundle = donations.localized(languageCode)
        return api.sendMessage(
            chatId = chatId,
            content = InvoiceContent(
                title = bundle.title,
                description = bundle.description,
                payload = INVOICE_PAYLOAD,
                providerToken = providerToken,
                currency = currency,
                prices = price.prices,
                photoUrl = bundle.photoUrl,
                photoSize = bundle.photoSize,
                photoWidth = bundle.photoWidth,
                photoHeight = bundle.photoHeight,
                needName = bundle.needName,
                providerData = bundle.providerData,
                maxTipAmount = price.maxTipAmount,
                suggestedTipAmounts = price.suggestedTipAmounts,
            ),
            null,
            replyMarkup = bundle.replyMarkup,
            disableNotification = disableNotification,
            allowSendingWithoutReply = allowSendingWithoutReply
        )
    }

    /**
     * Each query below runs inside transaction, so it uses the IO dispatcher and the database that
     * init connected.
     */
    suspend fun getTotalDonations(userId: Long): Map<String, String> = transaction {
        Donations.getTotalDonations(userId)
    }

    suspend fun getTotalDonations(currency: String): Long = transaction {
        Donations.getTotalDonations(currency)
    }

    suspend fun getDonations(
        userId: Long,
        order: SortOrder = SortOrder.DESC
    ): List<Pair<Instant, String>> = transaction {
        Donations.getDonations(userId, order)
    }

    suspend fun topDonators(currency: String, limit: Int = 5): List<Pair<Long, String>> = transaction {
        Donations.topDonators(currency, limit)
    }

    /**
     * Reads from Donators rather than Donations, so the pairs carry a String in place of the Long
     * user id.
     */
    suspend fun topDonatorsWithName(currency: String, limit: Int = 5): List<Pair<String, String>> = transaction {
        Donators.topDonators(currency, limit)
    }

    /**
     * The steps run in this order: read and check the config, connect, create tables, then
     * register handlers. Handlers therefore only see a plugin that is fully set up.
     */
    override suspend fun init() {
        // Config() is the default value handed to readJsonFileAs.
        val config = json.readJsonFileAs(file("donations.json"), Config())
        // A missing provider_token stops init here, because no invoice can be built without it.
        providerToken = config.providerToken ?: exception("Insert 'provider_token' in 'donations.json'")
        donations = config.donations
        prices = config.prices

        // Rejects any prices key that Currency.fromCode does not know, so findCurrency and the
        // builders only ever meet known codes.
        currencies.forEach {
            if (Currency.fromCode(it) == null) exception("Unknown currency '$it', modify 'donations' in 'donations.json'")
        }

        // Makes sure every language's default currency has prices, so builder calls with default
        // arguments never fail the prices lookup.
        donations.values.forEach {
            if (!prices.containsKey(it.currency))
                exception("Currency '${it.currency}' is not present in 'prices' in 'donations.json'")
        }

        // toRealPath touches the file system, so it runs on the IO dispatcher. The database file
        // is named after the plugin and sits in its data folder.
        database = Database.connect("jdbc:sqlite:${withContext(Dispatchers.IO) { dataFolder.toRealPath() }}/$name.db")
        // Creates any missing tables or columns of both tables before a handler can query them.
        transaction { SchemaUtils.createMissingTablesAndColumns(Donators, Donations) }

        registerUpdateHandlers(
            DonateCommand(config.donate),
            TopDonatorsCommand(config.topDonators),
            DonationHandler
        )
    }

    /**
     * Every database access in this class goes through here. It needs the database field, so it
     * must not run before init connects.
     */
    suspend fun <T> transaction(statement: suspend Transaction.() -> T): T =
        newSuspendedTransaction(Dispatchers.IO, database, statement = statement)

    /**
     * With no file values, the defaults give one English bundle priced in EUR and a single line of
     * 200, which is in the currency's smallest unit, so 2.00 EUR.
     */
    @Serializable
    data class Config(
        @SerialName("provider_token") val providerToken: String? = null,
        val donations:  Map<String, Donation> = mapOf("en" to Donation("Donate", "Support us with a donation", "EUR")),
        val prices: Map<String, Prices> = mapOf(
            "EUR" to Prices(
                prices = listOf(LabeledPrice("donation", 200))
            )
        ),
        val donate: DonateCommand.Config = DonateCommand.Config(),
        @SerialName("top_donators") val topDonators: TopDonatorsCommand.Config = TopDonatorsCommand.Config()
    )
}

/**
 * One language's invoice: its texts, photo and default currency. The inline result shows
 * inlineTitle and inlineDescription, which default to the invoice's own.
 */
@Serializable
data class Donation(
    val title: String,
    val description: String,
    val currency: String,
    @SerialName("inline_title") val inlineTitle: String = title,
    @SerialName("inline_description") val inlineDescription: String = description,
    @SerialName("photo_url") val photoUrl: String? = null,
    @SerialName("photo_size") val photoSize: Int? = null,
    @SerialName("photo_width") val photoWidth: Int? = null,
    @SerialName("photo_height") val photoHeight: Int? = null,
    @SerialName("need_name") val needName: Boolean = false,
    @SerialName("provider_data") val providerData: String? = null,
    @SerialName("reply_markup") val replyMarkup: InlineKeyboard? = null,
)

/**
 * The price lines of one currency, in its smallest unit, and the tips a donator may add.
 */
@Serializable
data class Prices(
    val prices: List<LabeledPrice>,
    @SerialName("max_tip_amount") val maxTipAmount: Long? = null,
    @SerialName("suggested_tip_amounts") val suggestedTipAmounts: List<Long>? = null,
)
