/*
 * Wraps one Long read from or written as the code_expires JSON key.
 */
package com.elrinex.parcoin.data

import com.google.gson.annotations.SerializedName

data class LoginRequestData(
    @SerializedName("code_expires") val codeExpires: Long
)
