/*
 * Stores text messages as rows of an Exposed table and answers rolling-window queries over them.
 * Each query's cutoff is the current epoch milliseconds minus the given duration.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.ktelegram.Channel
import com.github.dorbelia.ktelegram.Group
import com.github.dorbelia.ktelegram.PrivateChat
import com.github.dorbelia.ktelegram.Supergroup
import com.github.dorbelia.ktelegram.TextMessage
import java.time.Duration
import java.time.Instant
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select

object Messages : Table() {
    val text = text("text")
    val userId = long("user_id")
    val chatId = long("chat_id")
    /**
     * Null when the chat is none of the four matched kinds.
     */
    val chatType = enumeration("chat_type", ChatType::class).nullable()
    val date = long("date")

    fun add(message: TextMessage) = insert {
        it[text] = message.text.text
        it[userId] = message.sender.id
        it[chatId] = message.chat.id
        it[chatType] = when(message.chat) {
            is PrivateChat -> ChatType.PRIVATE
            is Group, is Supergroup -> ChatType.GROUP
            is Channel -> ChatType.CHANNEL
            else -> null
        }
        // Stamps the insertion time, not a time carried by the message, so windows measure when
        // rows were stored.
        it[date] = Instant.now().toEpochMilli()
    }

    fun count(duration: Duration): Long {
        return select { date greaterEq Instant.now().minus(duration).toEpochMilli() }.count()
    }

    /**
     * Groups rows by exact text and returns up to limit pairs of text and count, most frequent
     * first.
     */
    fun leaderboard(duration: Duration, limit: Int): List<Pair<String, Long>> {
        return slice(text.count(), text)
            .select { date greaterEq Instant.now().minus(duration).toEpochMilli() }
            .groupBy(text)
            .orderBy(text.count(), SortOrder.DESC)
            .limit(limit)
            .map { it[text] to it[text.count()] }
    }

    /**
     * Returns the number of rows removed; a row dated exactly at the cutoff is deleted here yet
     * counted by count.
     */
    fun deleteOldRecords(duration: Duration): Int {
        return deleteWhere { date lessEq Instant.now().minus(duration).toEpochMilli() }
    }
}
