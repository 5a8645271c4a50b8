/*
 * Tests the statistics plug-in by starting it through PluginHost on a temporary data folder,
 * feeding it Telegram updates and then checking three things: the rows in its four tables, the
 * replies recorded in api.calls and its log lines. Each test calls start first, which can write
 * bot_stats.json before host.start so that init reads it instead of writing the default. The
 * message helper builds the updates, and commands reads the Commands table back for comparison.
 * The last test gives the plug-in a scope on a test dispatcher, so the weekly cleanup runs on
 * virtual time.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.botkit.plugin.PluginHost
import com.github.dorbelia.ktelegram.Channel
import com.github.dorbelia.ktelegram.ChannelPostUpdate
import com.github.dorbelia.ktelegram.Chat
import com.github.dorbelia.ktelegram.ChosenInlineResult
import com.github.dorbelia.ktelegram.ChosenInlineResultUpdate
import com.github.dorbelia.ktelegram.Group
import com.github.dorbelia.ktelegram.InlineQuery
import com.github.dorbelia.ktelegram.InlineQueryUpdate
import com.github.dorbelia.ktelegram.MessageEntity
import com.github.dorbelia.ktelegram.MessageUpdate
import com.github.dorbelia.ktelegram.PrivateChat
import com.github.dorbelia.ktelegram.Supergroup
import com.github.dorbelia.ktelegram.TelegramApi
import com.github.dorbelia.ktelegram.Text
import com.github.dorbelia.ktelegram.TextMessage
import com.github.dorbelia.ktelegram.User
import java.nio.file.Path
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.withTimeout
import org.jetbrains.exposed.sql.exists
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BotStatsPluginTest {
    @TempDir
    lateinit var data: Path
    private val api = TelegramApi(User(1, "Bot", "StatsBot"))
    /**
     * Lazy because JUnit injects data after the test instance is built, and an eager PluginHost
     * would read the lateinit field before it is set.
     */
    private val host by lazy { PluginHost(api, data) }
    private val plugin = BotStatsPlugin()

    private suspend fun start(config: String? = null) {
        // The folder must be BotStats because PluginHost names each plug-in folder after the class
        // name without its Plugin suffix. With no config given, nothing is written and the plug-in
        // creates its default file.
        config?.let { data.resolve("BotStats").createDirectories().resolve("bot_stats.json").writeText(it) }
        host.start(plugin)
    }

    /**
     * A text holding a slash gets one BotCommand entity that starts at offset and runs to the next
     * space. For example, "/start@StatsBot now" gives length 15, and "hi /start" with offset 3
     * gives offset 3 and length 6.
     */
    private fun message(text: String, from: Long = 10, chat: Chat = PrivateChat(from), offset: Int = 0) = TextMessage(
        1, User(from, "User $from"), chat,
        Text(text, if ('/' in text) listOf(MessageEntity.BotCommand(offset, text.substring(offset).substringBefore(' ').length)) else emptyList())
    )

    /**
     * Each row becomes a list of name, user id, chat id and chat type, in the order the select
     * returns them.
     */
    private suspend fun commands() = plugin.transaction {
        Commands.selectAll().map { listOf(it[Commands.name], it[Commands.userId], it[Commands.chatId], it[Commands.chatType]) }
    }

    @Test
    fun `start writes the default config and creates the four tables`() = runBlocking {
        start()
        // The expected four-space indentation comes from the plug-ins' Json with prettyPrint, and
        // the default command list holds only "start".
        assertTrue(data.resolve("BotStats/bot_stats.json").readText().contains("\"commands\": [\n        \"start\"\n    ]"))
        assertTrue(plugin.transaction { listOf(Commands, Messages, InlineQueries, ChosenInlineResults).all { it.exists() } })
        assertTrue(plugin in host.started)
    }

    @Test
    fun `a broken config is reported and the plug-in does not start`() = runBlocking {
        // The JSON is cut off, so decoding fails; the test expects the error in the log and the
        // plug-in absent from host.started.
        start("{\"commands\": ")
        assertTrue(plugin.logs.any { it.startsWith("[BotStats] ERROR Could not read bot_stats.json: kotlinx.serialization.SerializationException") })
        assertFalse(plugin in host.started)
    }

    @Test
    fun `commands are recorded from messages and channel posts with their chat type`() = runBlocking {
        start()
        host.update(MessageUpdate(message("/start")))
        // A supergroup is stored as GROUP, and the @StatsBot suffix and the argument are not part
        // of the stored name.
        host.update(MessageUpdate(message("/start@StatsBot now", from = 11, chat = Supergroup(-20))))
        host.update(MessageUpdate(message("/start", from = 12, chat = Group(-30))))
        // A channel post carries the channel as its sender, so user id and chat id are both -40.
        host.update(ChannelPostUpdate(message("/start", from = -40, chat = Channel(-40))))
        assertEquals(listOf(
            listOf("start", 10L, 10L, ChatType.PRIVATE),
            listOf("start", 11L, -20L, ChatType.GROUP),
            listOf("start", 12L, -30L, ChatType.GROUP),
            listOf("start", -40L, -40L, ChatType.CHANNEL),
        ), commands())
    }

    @Test
    fun `commands of the blacklist, for another bot, not at the start or not fully matching are not recorded`() = runBlocking {
        // The patterns must match the whole command name: "st.rt" matches "stArt" but not
        // "starts", and "help" does not match "helper". User 13 is ignored whatever they send.
        start("""{"blacklist": [13], "commands": ["st.rt", "help"]}""")
        host.update(MessageUpdate(message("/start", from = 13)))
        host.update(ChannelPostUpdate(message("/start@OtherBot", chat = Channel(-40))))
        // A command that does not start at offset 0 is not counted.
        host.update(MessageUpdate(message("hi /start", offset = 3)))
        host.update(MessageUpdate(message("/starts")))
        host.update(MessageUpdate(message("/helper")))
        assertEquals(emptyList<Any>(), commands())
        host.update(MessageUpdate(message("/stArt")))
        // The name is stored as typed, with its capital letter.
        assertEquals(listOf(listOf("stArt", 10L, 10L, ChatType.PRIVATE)), commands())
    }

    @Test
    fun `messages fully matching a configured pattern are recorded`() = runBlocking {
        // "say hello" fails because the pattern must cover the whole text, and user 13 is on the
        // blacklist.
        start("""{"blacklist": [13], "messages": ["hello.*"]}""")
        listOf("hello world", "say hello").forEach { host.update(MessageUpdate(message(it))) }
        host.update(MessageUpdate(message("hello there", from = 13)))
        assertEquals(listOf("hello world"), plugin.transaction { Messages.selectAll().map { it[Messages.text] } })
    }

    @Test
    fun `inline queries and chosen results are recorded unless blacklisted`() = runBlocking {
        start("""{"blacklist": [13]}""")
        // The Telegram chat type is named in full, apart from the plug-in's own ChatType. A
        // supergroup maps to GROUP, and a query with no chat type is stored as null.
        host.update(InlineQueryUpdate(InlineQuery("1", User(10, "A"), "cats", com.github.dorbelia.ktelegram.ChatType.SUPERGROUP)))
        host.update(InlineQueryUpdate(InlineQuery("2", User(11, "B"), "dogs")))
        host.update(InlineQueryUpdate(InlineQuery("3", User(13, "C"), "fish")))
        host.update(ChosenInlineResultUpdate(ChosenInlineResult("r1", User(10, "A"), "cats")))
        host.update(ChosenInlineResultUpdate(ChosenInlineResult("r2", User(13, "C"), "fish")))
        assertEquals(listOf("cats" to ChatType.GROUP, "dogs" to null),
            plugin.transaction { InlineQueries.selectAll().map { it[InlineQueries.query] to it[InlineQueries.chatType] } })
        assertEquals(listOf("r1"), plugin.transaction { ChosenInlineResults.selectAll().map { it[ChosenInlineResults.resultId] } })
    }

    @Test
    fun `the stats command replies with the weekly stats in Markdown`() = runBlocking {
        start("""{"stats": {"name": ["stats"]}}""")
        host.update(MessageUpdate(message("/start")))
        host.update(MessageUpdate(message("/start", from = 11)))
        host.update(MessageUpdate(message("/stats@OtherBot")))
        assertTrue(api.calls.none { it.startsWith("sendMessage") })
        host.update(MessageUpdate(message("/stats@StatsBot")))
        // The recorded call shows each line break as backslash-n. The bold offsets follow from the
        // line lengths: "Weekly statistics\n" is 18 characters, so the first count sits at 18. "2
        // unique users\n" adds 15, putting the second count at 33. "2 commands executed\n\n" adds
        // 21, putting the heading at 54.
        val reply = "sendMessage chat=10 reply_to=1 TextContent(text=Weekly statistics\\n2 unique users\\n2 commands executed" +
            "\\n\\nMost used commands\\n1. start - 2, entities=[Bold(offset=0, length=17), Bold(offset=18, length=1), Bold(offset=33, length=1), Bold(offset=54, length=18)]) reply_markup=null"
        assertEquals(reply, api.calls.last())
    }

    @Test
    fun `the stats command is not registered while its name is empty`() = runBlocking {
        start()
        host.update(MessageUpdate(message("/stats")))
        assertTrue(api.calls.none { it.startsWith("sendMessage") })
    }

    @Test
    fun `the console command logs the weekly stats`() = runBlocking {
        start()
        host.update(InlineQueryUpdate(InlineQuery("1", User(10, "A"), "cats")))
        // Runs the console command registered under botstats, which logs instead of replying.
        host.command("botstats")
        assertEquals("[BotStats] INFO Weekly statistics\n1 unique users\n0 commands executed\n1 inline queries\n\nMost used queries\n1. cats - 1", plugin.logs.last())
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun `every Monday at midnight the rows older than 7 days are deleted`() = runBlocking {
        val scheduler = TestCoroutineScheduler()
        // Set before start so the work the plug-in launches in its scope during init runs on
        // virtual time.
        plugin.scope = CoroutineScope(StandardTestDispatcher(scheduler))
        start("""{"messages": ["hi"]}""")
        host.update(MessageUpdate(message("/start")))
        host.update(MessageUpdate(message("hi")))
        host.update(InlineQueryUpdate(InlineQuery("1", User(10, "A"), "cats")))
        host.update(ChosenInlineResultUpdate(ChosenInlineResult("r1", User(10, "A"), "cats")))
        // One day in milliseconds: 86,400,000.
        val day = 24 * 3600 * 1000L
        plugin.transaction {
            // Every existing row is moved 8 days back, past the 7-day limit.
            Commands.update { it[date] = Instant.now().toEpochMilli() - 8 * day }
            Messages.update { it[date] = Instant.now().toEpochMilli() - 8 * day }
            InlineQueries.update { it[date] = Instant.now().toEpochMilli() - 8 * day }
            ChosenInlineResults.update { it[date] = Instant.now().toEpochMilli() - 8 * day }
        }
        host.update(MessageUpdate(message("/start", from = 11)))
        // Only user 11's command is moved 6 days back, inside the limit, so it must survive the
        // cleanup.
        plugin.transaction { Commands.update({ Commands.userId eq 11 }) { it[date] = Instant.now().toEpochMilli() - 6 * day } }

        // TemporalAdjusters.next is strictly after today, so on a Monday this is the following
        // Monday.
        val monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay()
        // Stops one second short of midnight. The scheduler took its delay from the wall clock at
        // launch, so a second on each side absorbs the drift. For example, at Sunday 23:00 this
        // advances 3,599,000 ms.
        scheduler.advanceTimeBy(java.time.Duration.between(LocalDateTime.now(), monday).toMillis() - 1000)
        assertFalse(plugin.logs.any { it.endsWith("Clearing old records") })
        scheduler.advanceTimeBy(2000)
        assertTrue(plugin.logs.last().endsWith("Clearing old records"))
        // The deletion may finish after the log line and off the test thread, so the test polls
        // every 20 ms, for up to 5 seconds, until the three tables are empty.
        withTimeout(5000) {
            while (plugin.transaction { Messages.selectAll().count() + InlineQueries.selectAll().count() + ChosenInlineResults.selectAll().count() } > 0) delay(20)
        }
        // Only the 6-day-old command is left.
        assertEquals(listOf(listOf("start", 11L, 11L, ChatType.PRIVATE)), commands())
    }
}
