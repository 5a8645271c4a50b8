/*
 * Records one row per inline query in an Exposed table and answers questions about a recent time
 * window. add stores the query text, the sender id, a coarser chat type and the current epoch
 * millis. count, leaderboard and deleteOldRecords each compute a cutoff as now minus the given
 * duration and compare the date column with it.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.ktelegram.InlineQuery
import java.time.Duration
import java.time.Instant
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select

object InlineQueries : Table() {
    val query = text("query")
    val userId = long("user_id")
    val chatType = enumeration("chat_type", ChatType::class).nullable()
    val date = long("date")

    fun add(inlineQuery: InlineQuery) = insert {
        it[query] = inlineQuery.query
        it[userId] = inlineQuery.sender.id
        // Supergroups are stored as GROUP, and any chat type not listed here is stored as null.
        it[chatType] = when (inlineQuery.chatType) {
            com.github.dorbelia.ktelegram.ChatType.PRIVATE -> ChatType.PRIVATE
            com.github.dorbelia.ktelegram.ChatType.GROUP,
            com.github.dorbelia.ktelegram.ChatType.SUPERGROUP -> ChatType.GROUP
            com.github.dorbelia.ktelegram.ChatType.CHANNEL -> ChatType.CHANNEL
            else -> null
        }
        it[date] = Instant.now().toEpochMilli()
    }

    fun count(duration: Duration): Long {
        return select { date greaterEq Instant.now().minus(duration).toEpochMilli()  }.count()
    }

    /**
     * Counts rows per distinct query text within the window and returns the top `limit` pairs,
     * most frequent first.
     */
    fun leaderboard(duration: Duration, limit: Int): List<Pair<String, Long>> {
        val count = query.count()
        return slice(count, query)
            .select { date greaterEq Instant.now().minus(duration).toEpochMilli() }
            .groupBy(query)
            .orderBy(count, SortOrder.DESC)
            .limit(limit)
            .map { it[query] to it[count] }
    }

    fun deleteOldRecords(duration: Duration): Int {
        // Uses lessEq, so a row dated exactly at the cutoff is deleted here but would be included
        // by count. Returns the number of deleted rows.
        return deleteWhere { date lessEq Instant.now().minus(duration).toEpochMilli() }
    }
}
