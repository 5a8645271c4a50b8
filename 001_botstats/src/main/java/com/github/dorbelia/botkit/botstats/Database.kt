/*
 * Counts distinct users active within a recent time window across command, inline query and chosen
 * inline result records, using raw SQL in the current Exposed transaction.
 */
package com.github.dorbelia.botkit.botstats

import org.jetbrains.exposed.sql.transactions.TransactionManager
import java.time.Duration
import java.time.Instant

/**
 * The cutoff is now minus duration in epoch milliseconds; if no row comes back, 0 is returned.
 */
fun uniqueUsers(duration: Duration): Int? {
    return TransactionManager.current().exec("""
    SELECT COUNT(DISTINCT users.user_id)
        FROM (SELECT user_id, date FROM Commands WHERE date >= ${Instant.now().minus(duration).toEpochMilli()}
              UNION ALL
              SELECT user_id, date FROM InlineQueries WHERE date >= ${Instant.now().minus(duration).toEpochMilli()}
              UNION ALL
              SELECT user_id, date FROM ChosenInlineResults) users WHERE date >= ${Instant.now().minus(duration).toEpochMilli()}
""".trimIndent()) { rows -> if (rows.next()) rows.getInt(1) else 0 }
}
