/*
 * Holds a paid ticket's code, title, price, discount, carrier and Long values for entry, parking,
 * payment and exit.
 */
package com.elrinex.parcoin.data

import com.google.gson.annotations.SerializedName

/**
 * Only carrier is a var; every other field is fixed.
 */
data class PaidTicketData(
    val code: String,
    @SerializedName("entered_at") val enteredAt: Long,
    @SerializedName("parking_time") val parkingTime: Long,
    @SerializedName("total_price") val totalPrice: Int,
    @SerializedName("exit_to") val exitTo: Long,
    val discount: Int,
    @SerializedName("paid_at") val paidAt: Long,
    val title: String,
    var carrier: String
)
