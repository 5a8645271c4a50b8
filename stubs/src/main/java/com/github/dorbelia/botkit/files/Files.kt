// Stand-in for the bot host's file helpers (com.github.dorbelia.botkit.files), which cannot be had:
// the blocking java.nio calls, run on the IO dispatcher.
package com.github.dorbelia.botkit.files

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Path.suspendExists() = withContext(Dispatchers.IO) { exists() }
suspend fun Path.suspendReadText() = withContext(Dispatchers.IO) { readText() }
suspend fun Path.suspendWriteText(text: String) = withContext(Dispatchers.IO) { writeText(text) }
suspend fun Path.suspendCreateDirectories(): Path = withContext(Dispatchers.IO) { createDirectories() }
