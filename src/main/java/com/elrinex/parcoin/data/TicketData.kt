/*
 * Holds one parking ticket parsed by Gson: snake_case JSON keys map through SerializedName, the
 * others by property name, and barcode, parkTitle and sber may be null.
 */
package com.elrinex.parcoin.data

import com.google.gson.annotations.SerializedName

data class TicketData(
    var id: Int,
    var barcode: String?,
    var parkTitle: String?,
    @SerializedName("total_price") var totalPrice: Int,
    @SerializedName("entered_at") var enteredAt: Long,
    var status: String,
    @SerializedName("exit_to") var exitTo: Long,
    @SerializedName("parking_time") var parkingTime: Long,
    @SerializedName("discount") var discount: Int,
    var sber: SberData?
)
