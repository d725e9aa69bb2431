/*
 * Carries a login token, its expiry and user id read from JSON.
 */
package com.elrinex.parcoin.data

import com.google.gson.annotations.SerializedName

data class AuthTokenData(
    val token: String,
    @SerializedName("token_expires") val tokenExpires: String,
    @SerializedName("user_id") val userId: String
)
