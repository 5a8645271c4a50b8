/*
 * Sets up a bot statistics plugin. On init it loads or creates a JSON config, opens a SQLite
 * database for this plugin, creates its tables and registers update collectors and commands built
 * from the config. Everything reaches the database through the transaction helper, which works
 * only after init has assigned the connection. A weekly job prunes all four tables using the
 * duration field.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.botkit.files.suspendCreateDirectories
import com.github.dorbelia.botkit.files.suspendExists
import com.github.dorbelia.botkit.files.suspendReadText
import com.github.dorbelia.botkit.files.suspendWriteText
import com.github.dorbelia.botkit.plugin.Plugin
import com.github.dorbelia.botkit.plugin.file
import com.github.dorbelia.botkit.plugin.readException
import com.github.dorbelia.botkit.plugin.registerUpdateHandlers
import com.github.dorbelia.botkit.plugin.scheduleEveryWeekAt
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalTime
import kotlin.io.path.name
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class BotStatsPlugin : Plugin() {
    lateinit var duration: Duration
    private lateinit var database: Database

    override suspend fun init() {
        val configFile = file("bot_stats.json")
        val defaultConfig = Config()
        val serializer = json.serializersModule.serializer<Config>()
        // Reads the config, or writes the defaults when the file doesn't exist yet
        val config = if (configFile.suspendExists()) {
            try {
                val text = configFile.suspendReadText()
                try {
                    json.decodeFromString(serializer, text)
                } catch (e: Throwable) {
                    readException(
                        configFile.name,
                        SerializationException("An error occurred while deserializing $text to ${typeOf<Config>()}", e)
                    )
                    null
                }
            } catch (e: Throwable) {
                readException(configFile.name, e)
                null
            }
        } else {
            try {
                val text = json.encodeToString(serializer, defaultConfig)
                configFile.parent?.suspendCreateDirectories()
                configFile.suspendWriteText(text)
                defaultConfig
            } catch (e: Throwable) {
                readException(configFile.name, SerializationException("An error occurred while serializing $defaultConfig", e))
                null
            }
        }
        // Destructuring follows Config's declaration order, so reordering its properties would
        // swap these values.
        val (botstats, stats, blacklist, commands, messages) = config!!
        // Each pattern compiles here, so an invalid one throws during init.
        val commandsRegex = commands.map(String::toRegex)
        val messagesRegex = messages.map(String::toRegex)
        duration = Duration.ofDays(7)
        // toRealPath touches the file system, so it runs on the IO dispatcher; a plugin named x
        // gets the database file x.db in its data folder.
        val jdbcUrl = "jdbc:sqlite:${withContext(Dispatchers.IO) { dataFolder.toRealPath() }}/$name.db"
        database = Database.connect(jdbcUrl)
        // This must come after connect, because transaction reads database.
        transaction {
            SchemaUtils.createMissingTablesAndColumns(Commands, Messages, InlineQueries, ChosenInlineResults)
        }
        registerUpdateHandlers(
            CommandsCollector(blacklist, commandsRegex),
            MessagesCollector(blacklist, messagesRegex),
            InlineQueriesCollector(blacklist),
            ChosenInlineResultsCollector(blacklist)
        )
        registerCommand(botstats.name, StatsConsoleCommand(botstats))
        // An empty name skips the chat stats command, while the console command is always
        // registered.
        if (stats.name.isNotEmpty()) registerUpdateHandlers(StatsCommand(stats))
        // LocalTime.MIN means 00:00 each Monday; all four deletions share one transaction.
        scope.scheduleEveryWeekAt(DayOfWeek.MONDAY, LocalTime.MIN) {
            info("Clearing old records")
            transaction {
                Messages.deleteOldRecords(this@BotStatsPlugin.duration)
                Commands.deleteOldRecords(this@BotStatsPlugin.duration)
                InlineQueries.deleteOldRecords(this@BotStatsPlugin.duration)
                ChosenInlineResults.deleteOldRecords(this@BotStatsPlugin.duration)
            }
        }
    }

    /**
     * Runs the statement as a suspending Exposed transaction on the IO dispatcher against this
     * plugin's database and returns its result.
     */
    suspend fun <T> transaction(statement: suspend Transaction.() -> T): T =
        newSuspendedTransaction(Dispatchers.IO, database, statement = statement)

    /**
     * Keys absent from the JSON take these defaults, so a partial file still decodes.
     */
    @Serializable
    data class Config(
        val botstats: StatsConsoleCommand.Config = StatsConsoleCommand.Config(),
        val stats: StatsCommand.Config = StatsCommand.Config(),
        val blacklist: List<Long> = emptyList(),
        val commands: List<String> = listOf("start"),
        val messages: List<String> = emptyList(),
    )
}
