/*
 * Holds an error's numeric code, description and message, all mutable.
 */
package com.elrinex.parcoin.data

data class Error(
    var code: Int,
    var description: String,
    var message: String
)
