// Stand-in for the bot host's plug-in API (com.github.dorbelia.botkit.plugin), which cannot be had:
// the plug-in base class, its handlers and commands, and PluginHost, a small host that starts
// plug-ins and hands them updates and console commands.
package com.github.dorbelia.botkit.plugin

import com.github.dorbelia.ktelegram.TelegramApi
import com.github.dorbelia.ktelegram.Update
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json

abstract class Plugin {
    lateinit var name: String
    lateinit var dataFolder: Path
    lateinit var api: TelegramApi
    val json = Json { encodeDefaults = true; prettyPrint = true }
    var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Every line this plug-in has logged.
     */
    val logs = mutableListOf<String>()
    val updateHandlers = mutableListOf<suspend (Update) -> Unit>()
    val oldUpdateHandlers = mutableListOf<suspend (Update) -> Unit>()
    val consoleCommands = mutableMapOf<String, PluginCommand>()

    abstract suspend fun init()

    fun info(message: String) = log("INFO", message)

    fun log(level: String, message: String) {
        val line = "[$name] $level $message"
        logs += line
        println(line)
    }

    fun registerUpdateHandler(handler: suspend (Update) -> Unit) {
        updateHandlers += handler
    }

    /**
     * Old updates are those that were pending when the bot started.
     */
    fun registerOldUpdateHandler(handler: suspend (Update) -> Unit) {
        oldUpdateHandlers += handler
    }

    fun registerCommand(name: String, command: PluginCommand) {
        consoleCommands[name] = command
    }
}

interface PluginUpdateHandler {
    suspend fun Plugin.handle(update: Update)
}

interface PluginCommand {
    val description: String
    suspend fun Plugin.handle(name: String, args: String)
}

/**
 * Starts each plug-in in <dataFolder>/<name>, then hands every update to the handlers of the
 * plug-ins that started. A failure is logged by the plug-in it belongs to, and the others go on.
 */
class PluginHost(private val api: TelegramApi, private val dataFolder: Path) {
    val started = mutableListOf<Plugin>()

    suspend fun start(vararg plugins: Plugin) = plugins.forEach { plugin ->
        plugin.name = plugin::class.simpleName!!.removeSuffix("Plugin")
        plugin.dataFolder = dataFolder.resolve(plugin.name).createDirectories()
        plugin.api = api
        try {
            plugin.init()
            started += plugin
            plugin.info("Started")
        } catch (e: Throwable) {
            plugin.scope.cancel()
            plugin.log("ERROR", "Init failed: $e")
        }
    }

    suspend fun update(update: Update, old: Boolean = false) = started.forEach { plugin ->
        (if (old) plugin.oldUpdateHandlers else plugin.updateHandlers).forEach { handler ->
            try {
                handler(update)
            } catch (e: Throwable) {
                plugin.log("ERROR", "Update handler failed: $e")
            }
        }
    }

    /**
     * Runs a console line, "name args", as the command registered under that name.
     */
    suspend fun command(line: String) {
        val name = line.substringBefore(' ')
        val plugin = started.find { name in it.consoleCommands } ?: return println("Unknown command '$name'")
        try {
            with(plugin.consoleCommands.getValue(name)) { plugin.handle(name, line.substringAfter(' ', "").trim()) }
        } catch (e: Throwable) {
            plugin.log("ERROR", "Command '$name' failed: $e")
        }
    }
}
