@file:UseSerializers(MessageContent.PlainSerializer::class)

package com.github.dorbelia.botkit.donations

import com.github.dorbelia.ktelegram.MessageContent
import kotlinx.serialization.UseSerializers

/**
 * DonationHandler approves a pre-checkout query only when its payload equals this exact string.
 */
const val INVOICE_PAYLOAD = "DonationsPlugin"
