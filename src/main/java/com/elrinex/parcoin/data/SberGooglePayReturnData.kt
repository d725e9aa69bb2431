/*
 * Reports the outcome as a success flag, with optional error and data parts.
 */
package com.elrinex.parcoin.data

data class SberGooglePayReturnData(
    val success: Boolean,
    val error: Error?,
    val data: Data?)
