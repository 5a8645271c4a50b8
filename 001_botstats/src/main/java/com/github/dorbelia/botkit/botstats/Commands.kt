/*
 * Exposed table logging each command use, with its name, sender, chat id, chat category and
 * recording time in epoch milliseconds. Count and leaderboard cover rows from now minus a duration
 * onward, and deleteOldRecords removes rows at or before that cutoff. All functions need an open
 * Exposed transaction.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.ktelegram.Channel
import com.github.dorbelia.ktelegram.Group
import com.github.dorbelia.ktelegram.PrivateChat
import com.github.dorbelia.ktelegram.Supergroup
import com.github.dorbelia.ktelegram.TextMessage
import java.time.Instant
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select

object Commands : org.jetbrains.exposed.sql.Table() {
    val name = text("name")
    val userId = long("user_id")
    val chatId = long("chat_id")
    /**
     * Nullable because add stores null for chat kinds outside the four it matches.
     */
    val chatType = enumeration("chat_type", ChatType::class).nullable()
    val date = long("date")

    fun add(message: TextMessage, name: String) = insert {
        it[Commands.name] = name
        it[userId] = message.sender.id
        it[chatId] = message.chat.id
        // Groups and supergroups both map to GROUP, so the two can't be told apart later.
        it[chatType] = when (message.chat) {
            is PrivateChat -> ChatType.PRIVATE
            is Group, is Supergroup -> ChatType.GROUP
            is Channel -> ChatType.CHANNEL
            else -> null
        }
        it[date] = Instant.now().toEpochMilli()
    }

    fun count(duration: java.time.Duration) = select { date greaterEq Instant.now().minus(duration).toEpochMilli() }.count()
    /**
     * Example: with a 7-day duration, limit 3, and rows start×5, help×2, stats×1, about×1, the
     * result is (start,5), (help,2), then one of the tied names.
     */
    fun leaderboard(duration: java.time.Duration, limit: Int) =
            slice(name.count(), Commands.name)
                    .select { date greaterEq Instant.now().minus(duration).toEpochMilli() }
                    .groupBy(Commands.name)
                    .orderBy(Commands.name.count(), SortOrder.DESC)
                    .limit(limit)
                    .map { it[Commands.name] to it[Commands.name.count()] }

    /**
     * A row exactly at the cutoff is both counted and deleted, since the queries use greaterEq.
     */
    fun deleteOldRecords(duration: java.time.Duration) = deleteWhere { date lessEq Instant.now().minus(duration).toEpochMilli() }
}
