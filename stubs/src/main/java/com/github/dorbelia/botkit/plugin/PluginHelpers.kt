// Stand-in for the bot host's plug-in helpers (com.github.dorbelia.botkit.plugin), which cannot be
// had: config files, logging of errors, scheduling, localization and FreeMarker templates.
package com.github.dorbelia.botkit.plugin

import com.github.dorbelia.botkit.files.suspendCreateDirectories
import com.github.dorbelia.botkit.files.suspendExists
import com.github.dorbelia.botkit.files.suspendReadText
import com.github.dorbelia.botkit.files.suspendWriteText
import com.github.dorbelia.ktelegram.MessageContent
import com.github.dorbelia.ktelegram.MessageEntity
import com.github.dorbelia.ktelegram.Text
import com.github.dorbelia.ktelegram.TextContent
import com.github.dorbelia.ktelegram.User
import freemarker.template.Configuration
import freemarker.template.Template
import java.io.StringWriter
import java.nio.file.Path
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

fun Plugin.file(name: String): Path = dataFolder.resolve(name)

fun Plugin.readException(fileName: String, e: Throwable) =
    log("ERROR", "Could not read $fileName: $e" + (e.cause?.let { ", caused by $it" } ?: ""))

fun Plugin.registerUpdateHandlers(vararg handlers: PluginUpdateHandler) = handlers.forEach { handler ->
    registerUpdateHandler { update -> with(handler) { this@registerUpdateHandlers.handle(update) } }
}

fun exception(message: String): Nothing = throw Exception(message)

/**
 * Reads path as a T, or writes default there when the file doesn't exist yet.
 */
suspend inline fun <reified T> Json.readJsonFileAs(path: Path, default: T): T {
    if (path.suspendExists()) return decodeFromString(path.suspendReadText())
    path.parent?.suspendCreateDirectories()
    path.suspendWriteText(encodeToString(default))
    return default
}

/**
 * Runs block every week on day at time, first at the next such moment.
 */
fun CoroutineScope.scheduleEveryWeekAt(day: DayOfWeek, time: LocalTime, block: suspend () -> Unit) = launch {
    while (true) {
        val now = LocalDateTime.now()
        val next = now.with(TemporalAdjusters.nextOrSame(day)).with(time)
        delay(Duration.between(now, if (next.isAfter(now)) next else next.plusWeeks(1)).toMillis())
        block()
    }
}

val User.languageCode get() = language

/**
 * The entry for languageCode, else the English one, else the first.
 */
fun <T> Map<String, T>.localized(languageCode: String?): T = languageCode?.let { this[it] } ?: this["en"] ?: values.first()

fun <T> Map<String, T>.localized(user: User) = localized(user.languageCode)

/**
 * Templates keep their line breaks as written, also on lines that hold only tags.
 */
private val freemarker = Configuration(Configuration.VERSION_2_3_34).apply { whitespaceStripping = false }

/**
 * Renders this FreeMarker template with the pairs as its variables.
 */
fun String.template(vararg pairs: Pair<String, Any?>): String =
    StringWriter().also { Template("template", this, freemarker).process(mapOf(*pairs), it) }.toString()

/**
 * Renders template, then turns Telegram's Markdown, *bold* and _italic_, into entities.
 */
fun Text.Companion.templateMarkdown(template: String, vararg pairs: Pair<String, Any?>): Text {
    val source = template.template(*pairs)
    val text = StringBuilder()
    val entities = mutableListOf<MessageEntity>()
    var i = 0
    while (i < source.length) {
        val marker = source[i]
        val end = if (marker == '*' || marker == '_') source.indexOf(marker, i + 1) else -1
        if (end > i) {
            val length = end - i - 1
            entities += if (marker == '*') MessageEntity.Bold(text.length, length) else MessageEntity.Italic(text.length, length)
            text.append(source, i + 1, end)
            i = end + 1
        } else {
            text.append(marker)
            i++
        }
    }
    return Text(text.toString(), entities)
}

fun MessageContent<*>.templateMarkdownText(vararg pairs: Pair<String, Any?>): MessageContent<*> =
    if (this is TextContent) TextContent(Text.templateMarkdown(text.text, *pairs)) else this
