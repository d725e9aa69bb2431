package com.elrinex.parcoin.data

/**
 * The fields every gateway reply carries; SberResult gives a result only for errorCode "0" without
 * error text.
 */
open class BaseSberRequestResult(
    val errorCode: String?,
    val errorMessage: String?
)
