/*
 * Mutable settings for one order: number, id, return URL, credentials, endpoint and key; only the
 * two titles may be null, and Gson reads them from snake_case keys.
 */
package com.elrinex.parcoin.data

import com.google.gson.annotations.SerializedName

data class SberData(
    var orderNumber: String,
    @SerializedName("merchant_title")
    var merchantTitle: String?,
    @SerializedName("item_title")
    var itemTitle: String?,
    var orderId: String,
    var returnUrl: String,
    var userName: String,
    var password: String,
    var url: String,
    var key: String)
