/*
 * Exposed table logging each chosen inline result with its sender, query and a recording timestamp
 * in epoch milliseconds. Count and leaderboard look back a duration from now, and deleteOldRecords
 * prunes older rows. All functions issue SQL through Exposed, so they must run inside an open
 * transaction.
 */
package com.github.dorbelia.botkit.botstats

import com.github.dorbelia.ktelegram.ChosenInlineResult
import java.time.Instant
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select

object ChosenInlineResults  : org.jetbrains.exposed.sql.Table() {
    val resultId = text("result_id")
    val userId = long("user_id")
    val query = text("query")
    val date = long("date")

    fun add(chosenInlineResult: ChosenInlineResult) = insert {
        it[resultId] = chosenInlineResult.resultId
        it[userId] = chosenInlineResult.sender.id
        it[query] = chosenInlineResult.query
        // This is the time the row is stored, not a time taken from the update.
        it[date] = Instant.now().toEpochMilli()
    }

    fun count(duration: java.time.Duration) = select { date greaterEq Instant.now().minus(duration).toEpochMilli() }.count()
    /**
     * Groups rows by result id and orders them by count, highest first; returns (resultId, count)
     * pairs, at most limit of them.
     */
    fun leaderboard(duration: java.time.Duration, limit: Int) =
        slice(ChosenInlineResults.resultId.count(), ChosenInlineResults.resultId)
            .select { date greaterEq Instant.now().minus(duration).toEpochMilli() }
            .groupBy(ChosenInlineResults.resultId)
            .orderBy(ChosenInlineResults.resultId.count(), SortOrder.DESC)
            .limit(limit)
            .map { it[ChosenInlineResults.resultId] to it[ChosenInlineResults.resultId.count()] }

    /**
     * Uses lessEq while the queries use greaterEq, so a row exactly at the cutoff is both counted
     * and deleted.
     */
    fun deleteOldRecords(duration: java.time.Duration) = deleteWhere { date lessEq Instant.now().minus(duration).toEpochMilli() }
}
