/*
 * Records donations and aggregates them for display. add stamps each row with the current time in
 * epoch milliseconds, and the query methods sum or list rows. Raw amounts are turned into strings
 * by Currency.format, and exception is raised when it returns null for an unknown currency.
 */
package com.github.dorbelia.botkit.donations

import com.github.dorbelia.botkit.plugin.exception
import com.github.dorbelia.ktelegram.Currency
import java.time.Instant
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.sum

object Donations : Table() {
    /**
     * References Donators.userId, so a donator row for the user is expected before add is called.
     */
    val userId = long("user_id").references(Donators.userId)
    val currency = char("currency", 3)
    val amount = long("amount")
    val date = long("date")

    fun add(userId: Long, currency: String, amount: Long) = insert {
        it[this.userId] = userId
        it[this.amount] = amount
        it[this.currency] = currency
        it[this.date] = Instant.now().toEpochMilli()
    }

    /**
     * Maps currency code to formatted sum, so donations of 100 and 250 in one currency become a
     * single entry formatted from 350.
     */
    fun getTotalDonations(userId: Long) = slice(currency, amount.sum())
        .select { this@Donations.userId eq userId }
        .groupBy(currency)
        .map {
            it[currency] to (Currency.format(it[currency], it[amount.sum()]!!) ?: exception("Unknown currency '${it[currency]}'"))
        }
        .toMap()

    /**
     * Raw, unformatted total summed in Kotlin over every matching row; it is 0 when there are
     * none.
     */
    fun getTotalDonations(currency: String) = select { this@Donations.currency eq currency }.sumOf { it[amount] }

    /**
     * Newest first by default.
     */
    fun getDonations(userId: Long, order: SortOrder = SortOrder.DESC) =
        select { this@Donations.userId eq userId }
            .orderBy(date, order)
            .map {
                Instant.ofEpochMilli(it[date]) to (Currency.format(it[currency], it[amount]) ?: exception("Unknown currency '${it[currency]}'"))
            }

    /**
     * Returns user ids paired with formatted sums, largest sum first.
     */
    fun topDonators(currency: String, limit: Int = 5) = slice(userId, amount.sum())
        .select { this@Donations.currency eq currency }
        .groupBy(userId)
        .orderBy(amount.sum(), SortOrder.DESC)
        .limit(limit)
        .map {
            it[userId] to (Currency.format(currency, it[amount.sum()]!!) ?: exception("Unknown currency '$currency'"))
        }
}
