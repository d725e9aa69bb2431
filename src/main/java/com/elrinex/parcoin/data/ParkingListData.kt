/*
 * Wraps a list of ParkingData; Gson fills it from the JSON key parking_list.
 */
package com.elrinex.parcoin.data

import com.google.gson.annotations.SerializedName

data class ParkingListData(
    @SerializedName("parking_list")
    val items: List<ParkingData>
)
