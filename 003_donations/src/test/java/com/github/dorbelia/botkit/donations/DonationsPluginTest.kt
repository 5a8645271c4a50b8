/*
 * Tests the donations plug-in through PluginHost, from reading donations.json to what it sends in
 * reply. It checks invoices sent for /donate, pre-checkout answers, thanks for payments, stored
 * donations and donators, and top-donator lists. It also covers its public calls. The config has
 * an English bundle priced in EUR with tips and an Italian one in USD. Every start builds a new
 * plug-in, so one test can try several configs and compare host.started.
 */
package com.github.dorbelia.botkit.donations

import com.github.dorbelia.botkit.plugin.PluginHost
import com.github.dorbelia.ktelegram.ChatId
import com.github.dorbelia.ktelegram.MessageEntity
import com.github.dorbelia.ktelegram.MessageUpdate
import com.github.dorbelia.ktelegram.OrderInfo
import com.github.dorbelia.ktelegram.PreCheckoutQuery
import com.github.dorbelia.ktelegram.PreCheckoutQueryUpdate
import com.github.dorbelia.ktelegram.PrivateChat
import com.github.dorbelia.ktelegram.SuccessfulPayment
import com.github.dorbelia.ktelegram.SuccessfulPaymentMessage
import com.github.dorbelia.ktelegram.TelegramApi
import com.github.dorbelia.ktelegram.Text
import com.github.dorbelia.ktelegram.TextMessage
import com.github.dorbelia.ktelegram.User
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.selectAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DonationsPluginTest {
    @TempDir
    lateinit var data: Path
    private val api = TelegramApi(User(1, "Bot", "PayBot"))
    private val host by lazy { PluginHost(api, data) }
    /**
     * A var because each start replaces it.
     */
    private var plugin = DonationsPlugin()
    private val ann = User(10, "Ann", language = "en")
    private val bob = User(11, "Bob", language = "it")

    private val config = """{"provider_token": "TOKEN",
        "donations": {"en": {"title": "Donate", "description": "Support us", "currency": "EUR"},
                      "it": {"title": "Dona", "description": "Sostienici", "currency": "USD", "inline_title": "Dona ora"}},
        "prices": {"EUR": {"prices": [{"label": "donation", "amount": 200}], "max_tip_amount": 1000, "suggested_tip_amounts": [100, 500]},
                   "USD": {"prices": [{"label": "donation", "amount": 300}]}},
        "donate": {"message": {"en": "Thanks, *${'$'}{message.sender.name}*!", "it": "Grazie!"}}}"""

    private suspend fun start(config: String? = this.config) {
        // A new instance each time, since PluginHost cancels a plug-in's scope when its init
        // fails.
        plugin = DonationsPlugin()
        config?.let { data.resolve("Donations").createDirectories().resolve("donations.json").writeText(it) }
        host.start(plugin)
    }

    /**
     * Message id 5 in the sender's private chat, with the command entity running to the first
     * space.
     */
    private fun command(text: String, from: User = ann) = MessageUpdate(
        TextMessage(5, from, PrivateChat(from.id), Text(text, listOf(MessageEntity.BotCommand(0, text.substringBefore(' ').length))))
    )

    /**
     * Message id 6; a name, when given, becomes the order info of the payment.
     */
    private fun payment(from: User, amount: Long, currency: String = "EUR", name: String? = null, payload: String = "DonationsPlugin") =
        MessageUpdate(SuccessfulPaymentMessage(6, from, PrivateChat(from.id), SuccessfulPayment(currency, amount, payload, name?.let(::OrderInfo))))

    /**
     * Rebuilds the expected invoice text. The description follows the title, and both tip fields
     * default to null, as the USD prices have none.
     */
    private fun invoice(title: String, currency: String, prices: String, tips: String = "maxTipAmount=null, suggestedTipAmounts=null") =
        "InvoiceContent(title=$title, description=${if (title == "Donate") "Support us" else "Sostienici"}, payload=DonationsPlugin, " +
            "providerToken=TOKEN, currency=$currency, prices=[LabeledPrice(label=donation, amount=$prices)], photoUrl=null, photoSize=null, " +
            "photoWidth=null, photoHeight=null, needName=false, providerData=null, $tips)"

    @Test
    fun `start writes the default config and stops until the provider token is set`() = runBlocking {
        // With no config, the plug-in writes its default with a null provider token and init
        // fails.
        start(null)
        assertTrue(data.resolve("Donations/donations.json").readText().startsWith("{\n    \"provider_token\": null,\n    \"donations\": {\n        \"en\": {"))
        assertEquals("[Donations] ERROR Init failed: java.lang.Exception: Insert 'provider_token' in 'donations.json'", plugin.logs.last())
        start(config.replace("\"EUR\": {\"prices\"", "\"EURO\": {\"prices\""))
        assertEquals("[Donations] ERROR Init failed: java.lang.Exception: Unknown currency 'EURO', modify 'donations' in 'donations.json'", plugin.logs.last())
        start(config.replace("\"currency\": \"USD\"", "\"currency\": \"GBP\""))
        assertEquals("[Donations] ERROR Init failed: java.lang.Exception: Currency 'GBP' is not present in 'prices' in 'donations.json'", plugin.logs.last())
        // None of the failed starts was added.
        assertEquals(emptyList<Any>(), host.started)
        start()
        // Only the last instance, whose init succeeded.
        assertEquals(listOf(plugin), host.started)
    }

    @Test
    fun `donate replies with the invoice of the sender's language`() = runBlocking {
        start()
        host.update(command("/donate"))
        assertEquals("sendMessage chat=10 reply_to=5 " + invoice("Donate", "EUR", "200", "maxTipAmount=1000, suggestedTipAmounts=[100, 500]") +
            " reply_markup=null", api.calls.last())
        host.update(command("/donate@PayBot", bob))
        assertTrue(api.calls.last().contains(invoice("Dona", "USD", "300")))
        // French has no bundle, so the English one is used.
        host.update(command("/donate", User(12, "Cid", language = "fr")))
        assertTrue(api.calls.last().contains("title=Donate") && api.calls.last().contains("currency=EUR"))
    }

    @Test
    fun `donate picks the currency by code or native symbol, else the bundle's, and ignores other bots`() = runBlocking {
        start()
        // Each triple is sender, argument and currency expected. Ann's "$" gives USD, and Bob's
        // "nothing" falls back to his Italian bundle's USD.
        for ((sender, argument, currency) in listOf(Triple(bob, "EUR", "EUR"), Triple(bob, "€", "EUR"), Triple(ann, "$", "USD"), Triple(bob, "nothing", "USD"))) {
            host.update(command("/donate $argument", sender))
            assertTrue(api.calls.last().contains("currency=$currency"), argument)
        }
        host.update(command("/donate@OtherBot"))
        // No invoice follows getMe for a command addressed to another bot.
        assertEquals("getMe", api.calls.last())
    }

    @Test
    fun `pre-checkout queries are approved only for the donation payload`() = runBlocking {
        start()
        host.update(PreCheckoutQueryUpdate(PreCheckoutQuery("q1", ann, "EUR", 200, "DonationsPlugin")))
        host.update(PreCheckoutQueryUpdate(PreCheckoutQuery("q2", ann, "EUR", 200, "OtherPlugin")))
        // The query with another payload gets no answer at all.
        assertEquals(listOf("answerPreCheckoutQuery id=q1 ok=true"), api.calls)
    }

    @Test
    fun `a donation is stored and thanked, a payment for another payload is not`() = runBlocking {
        start()
        host.update(payment(ann, 200, name = "Annie"))
        host.update(payment(bob, 300, "USD"))
        host.update(payment(bob, 900, payload = "OtherPlugin"))
        assertEquals(listOf(
            "sendMessage chat=10 reply_to=6 TextContent(text=Thanks, Ann!, entities=[Bold(offset=8, length=3)]) reply_markup=null",
            "sendMessage chat=11 reply_to=6 TextContent(text=Grazie!, entities=[]) reply_markup=null"
        ), api.calls)
        // The order name is stored when present, else the user's name; the payment with another
        // payload adds nothing.
        assertEquals(listOf(10L to "Annie", 11L to "Bob"), plugin.transaction { Donators.selectAll().map { it[Donators.userId] to it[Donators.name] } })
        assertEquals(listOf(Triple(10L, "EUR", 200L), Triple(11L, "USD", 300L)),
            plugin.transaction { Donations.selectAll().map { Triple(it[Donations.userId], it[Donations.currency], it[Donations.amount]) } })
    }

    @Test
    fun `top donators lists each currency, or says it is empty`() = runBlocking {
        start()
        host.update(command("/topdonators"))
        // With no donations, the reply is the bold text "Wow, such empty.", 16 characters.
        assertEquals("sendMessage chat=10 reply_to=5 TextContent(text=Wow, such empty., entities=[Bold(offset=0, length=16)]) reply_markup=null", api.calls.last())
        host.update(payment(ann, 200))
        host.update(payment(bob, 500))
        host.update(payment(bob, 300, "USD"))
        host.update(command("/topdonators"))
        // Each currency is listed on its own, largest first. Amounts are in the smallest unit, so
        // 500 EUR shows as €5.00.
        assertEquals("Top Donators\\n1. Bob - €5.00\\n2. Ann - €2.00\\n\\nTop Donators\\n1. Bob - \$3.00",
            api.calls.last().substringAfter("TextContent(text=").substringBefore(", entities"))
    }

    @Test
    fun `the public calls give the donations of a user, a currency and the top donators`() = runBlocking {
        start()
        host.update(payment(ann, 200, name = "Annie"))
        // Gives Ann's two EUR donations distinct times, and getDonations then lists the later
        // €3.00 first.
        delay(5)
        host.update(payment(ann, 300))
        host.update(payment(ann, 150, "USD"))
        host.update(payment(bob, 700))
        // Ann's totals per currency: 200 + 300 = €5.00, and 150 = $1.50.
        assertEquals(mapOf("EUR" to "€5.00", "USD" to "\$1.50"), plugin.getTotalDonations(10L))
        // The EUR total is raw units over everyone: 200 + 300 + 700 = 1200.
        assertEquals(1200L, plugin.getTotalDonations("EUR"))
        assertEquals(listOf("€3.00", "€2.00"), plugin.getDonations(10L).map { it.second }.filter { it.startsWith("€") })
        assertEquals(listOf(11L to "€7.00", 10L to "€5.00"), plugin.topDonators("EUR"))
        // With a limit of 1, only the top USD donator, named by the stored order name.
        assertEquals(listOf("Annie" to "\$1.50"), plugin.topDonatorsWithName("USD", 1))
        // A known symbol or code maps to the code; GBP and unknown words give null.
        assertEquals(listOf("EUR", "USD", null, null), listOf("€", "USD", "GBP", "pounds").map(plugin::findCurrency))

        assertEquals(invoice("Dona", "USD", "300"), plugin.invoiceContent("it").first.toString())
        assertEquals(plugin.invoiceContent("it").first, plugin.inlineInvoiceContent("it").first)
        // The article takes its title from the bundle's inline_title, while the currency is
        // overridden to EUR.
        val article = plugin.inlineQueryResultArticle(languageCode = "it", currency = "EUR")
        assertEquals(listOf("DonationsPlugin", "Dona ora", "Sostienici", "EUR"),
            listOf(article.id, article.title, article.description, article.messageContent.currency))
        // No language is given, so the English bundle is used, and the invoice is sent without a
        // reply.
        val sent = plugin.sendDonation(ChatId(-20))
        assertEquals("sendMessage chat=-20 reply_to=null ${invoice("Donate", "EUR", "200", "maxTipAmount=1000, suggestedTipAmounts=[100, 500]")} reply_markup=null", api.calls.last())
        // totalAmount is the sum of the invoice prices, here the single 200.
        assertEquals(listOf(-20L, "Donate", "EUR", 200L), listOf(sent.chat.id, sent.title, sent.currency, sent.totalAmount))
    }
}
