/*
 * Checks that DebugPlugin, started through PluginHost, logs one update twice after its Started
 * line. The copy delivered with old = true appears under "Old update", and the normal delivery
 * appears under "New update".
 */
package com.github.dorbelia.botkit.debug

import com.github.dorbelia.botkit.plugin.PluginHost
import com.github.dorbelia.ktelegram.TelegramApi
import com.github.dorbelia.ktelegram.User
import com.github.dorbelia.ktelegram.decodeUpdate
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DebugPluginTest {
    @TempDir
    lateinit var data: Path

    @Test
    fun `old and new updates are logged apart`() = runBlocking {
        val plugin = DebugPlugin()
        val host = PluginHost(TelegramApi(User(1, "Bot", "Bot")), data)
        host.start(plugin)
        val query = """{"inline_query":{"id":"q","from":{"id":7,"first_name":"Ann"},"query":"cats"}}"""
        // With old = true, PluginHost calls only the oldUpdateHandlers.
        host.update(decodeUpdate(query), old = true)
        host.update(decodeUpdate(query))
        // This is the data class text of the decoded update; the missing username, language and
        // chat type print as null.
        val update = "InlineQueryUpdate(inlineQuery=InlineQuery(id=q, sender=User(id=7, name=Ann, username=null, language=null), query=cats, chatType=null))"
        assertEquals(listOf("[Debug] INFO Started", "[Debug] INFO Old update: $update", "[Debug] INFO New update: $update"), plugin.logs)
    }
}
