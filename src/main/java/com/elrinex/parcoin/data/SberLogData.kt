/*
 * Holds one log entry as a subject and its message text.
 */
package com.elrinex.parcoin.data

data class SberLogData(
    var subject: String,
    var message: String)
