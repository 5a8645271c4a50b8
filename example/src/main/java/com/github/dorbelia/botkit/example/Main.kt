package com.github.dorbelia.botkit.example

import com.github.dorbelia.botkit.botstats.BotStatsPlugin
import com.github.dorbelia.botkit.debug.DebugPlugin
import com.github.dorbelia.botkit.donations.DonationsPlugin
import com.github.dorbelia.botkit.plugin.PluginHost
import com.github.dorbelia.ktelegram.TelegramApi
import com.github.dorbelia.ktelegram.User
import com.github.dorbelia.ktelegram.decodeUpdate
import kotlin.io.path.Path
import kotlin.io.path.readLines
import kotlinx.coroutines.runBlocking

/**
 * Starts the three plug-ins on the data folder (first argument), delivers the pending updates of
 * a file (second argument, one Bot API JSON update a line) as old updates, then reads standard
 * input: a line starting with '{' is a new update, any other a console command.
 */
fun main(args: Array<String>) = runBlocking {
    val host = PluginHost(TelegramApi(User(1, "Example Bot", "ExampleBot")), Path(args.getOrElse(0) { "data" }))
    host.start(BotStatsPlugin(), DebugPlugin(), DonationsPlugin())
    args.getOrNull(1)?.let { pending ->
        Path(pending).readLines().filter(String::isNotBlank).forEach { host.update(decodeUpdate(it), old = true) }
    }
    generateSequence(::readLine).filter(String::isNotBlank).forEach { line ->
        try {
            if (line.startsWith("{")) host.update(decodeUpdate(line)) else host.command(line)
        } catch (e: Exception) {
            System.err.println("Could not read '$line': $e")
        }
    }
}
