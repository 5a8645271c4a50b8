/*
 * Keeps one display name per user id and ranks donators by name using the Donations table. The
 * primary key on user id limits each user to one name row.
 */
package com.github.dorbelia.botkit.donations

import com.github.dorbelia.botkit.plugin.exception
import com.github.dorbelia.ktelegram.Currency
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.insertIgnore
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.sum

object Donators : Table() {
    val userId = long("user_id")
    val name = text("name")

    override val primaryKey = PrimaryKey(userId)

    operator fun get(userId: Long) = select { Donators.userId eq userId }
        .singleOrNull()
        ?.let { it[name] }

    /**
     * insertIgnore leaves an existing row untouched, so a repeated add for the same user keeps the
     * first name.
     */
    fun add(userId: Long, name: String) = insertIgnore {
        it[this.userId] = userId
        it[this.name] = name
    }

    /**
     * Ranks like Donations.topDonators, but the inner join on user id yields names instead of ids.
     */
    fun topDonators(currency: String, limit: Int = 5) = innerJoin(Donations)
        .slice(name, Donations.amount.sum())
        .select { Donations.currency eq currency }
        .groupBy(Donations.userId)
        .orderBy(Donations.amount.sum(), SortOrder.DESC)
        .limit(limit)
        .map {
            it[name] to (Currency.format(currency, it[Donations.amount.sum()]!!) ?: exception("Unknown currency '$currency'"))
        }
}
