@file:UseSerializers(MessageContent.PlainSerializer::class)

package com.github.dorbelia.botkit.donations

import com.github.dorbelia.ktelegram.InlineKeyboard
import com.github.dorbelia.ktelegram.LabeledPrice
import com.github.dorbelia.ktelegram.MessageContent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * DonationHandler approves a pre-checkout query only when its payload equals this exact string.
 */
const val INVOICE_PAYLOAD = "DonationsPlugin"

/**
 * One language's invoice: its texts, photo and default currency. The inline result shows
 * inlineTitle and inlineDescription, which default to the invoice's own.
 */
@Serializable
data class Donation(
    val title: String,
    val description: String,
    val currency: String,
    @SerialName("inline_title") val inlineTitle: String = title,
    @SerialName("inline_description") val inlineDescription: String = description,
    @SerialName("photo_url") val photoUrl: String? = null,
    @SerialName("photo_size") val photoSize: Int? = null,
    @SerialName("photo_width") val photoWidth: Int? = null,
    @SerialName("photo_height") val photoHeight: Int? = null,
    @SerialName("need_name") val needName: Boolean = false,
    @SerialName("provider_data") val providerData: String? = null,
    @SerialName("reply_markup") val replyMarkup: InlineKeyboard? = null,
)

/**
 * The price lines of one currency, in its smallest unit, and the tips a donator may add.
 */
@Serializable
data class Prices(
    val prices: List<LabeledPrice>,
    @SerialName("max_tip_amount") val maxTipAmount: Long? = null,
    @SerialName("suggested_tip_amounts") val suggestedTipAmounts: List<Long>? = null,
)
