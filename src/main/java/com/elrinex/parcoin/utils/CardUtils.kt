package com.elrinex.parcoin.utils

/**
 * Luhn check of a digits-only card number, e.g. "4111111111111111" passes.
 */
fun String.checkSumCreditCard(): Boolean {
    if (isEmpty() || !all { it.isDigit() }) return false
    var sum = 0
    for ((i, c) in reversed().withIndex()) {
        val d = c - '0'
        sum += if (i % 2 == 1) (if (d * 2 > 9) d * 2 - 9 else d * 2) else d
    }
    return sum % 10 == 0
}

/**
 * A masked number such as "411111**1111" filled out to 16 places and grouped by four:
 * "4111 11** **** 1111".
 */
fun String.cardNumToWithSpace(): String {
    val star = indexOf('*')
    val full = if (star >= 0 && length < 16) substring(0, star) + "*".repeat(16 - length + count { it == '*' }) + substring(lastIndexOf('*') + 1) else this
    return full.chunked(4).joinToString(" ")
}

/**
 * The gateway's expiry "YYYYMM" as "MM / YY", e.g. "202512" gives "12 / 25".
 */
fun String.cardDateToWithSpace(): String =
    if (length == 6) "${substring(4, 6)} / ${substring(2, 4)}" else this
