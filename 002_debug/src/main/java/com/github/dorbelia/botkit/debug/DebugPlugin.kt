/*
 * Logs each update its two registered handlers receive, labelling old and new ones differently.
 */
package com.github.dorbelia.botkit.debug

import com.github.dorbelia.botkit.plugin.Plugin

class DebugPlugin : Plugin() {
    override suspend fun init() {
        // The prefix shows which of the two handlers logged the update.
        registerOldUpdateHandler {
            info("Old update: $it")
        }

        registerUpdateHandler {
            info("New update: $it")
        }
    }

}
