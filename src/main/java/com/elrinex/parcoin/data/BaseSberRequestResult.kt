package com.elrinex.parcoin.data

/**
 * The fields every gateway reply carries; "0" or no errorCode means success.
 */
open class BaseSberRequestResult(
    val errorCode: String?,
    val errorMessage: String?
)
