/*
 * Approves Telegram pre-checkout queries for donation invoices: a PreCheckoutQueryUpdate whose
 * payload matches INVOICE_PAYLOAD is answered through the plugin's api, and other update kinds
 * pass through untouched.
 */
package com.github.dorbelia.botkit.donations

import com.github.dorbelia.botkit.plugin.Plugin
import com.github.dorbelia.botkit.plugin.PluginUpdateHandler
import com.github.dorbelia.ktelegram.PreCheckoutQueryUpdate
import com.github.dorbelia.ktelegram.Update
import com.github.dorbelia.ktelegram.answerPreCheckoutQuery

object DonationHandler : PluginUpdateHandler {
    override suspend fun Plugin.handle(update: Update) {
        when (update) {
            is PreCheckoutQueryUpdate -> {
                val query = update.preCheckoutQuery
                // Queries with any other payload are left unanswered by this handler.
                if (query.invoicePayload == INVOICE_PAYLOAD) {
                    api.answerPreCheckoutQuery(query.id)
                }
            }
        }
    }
}
