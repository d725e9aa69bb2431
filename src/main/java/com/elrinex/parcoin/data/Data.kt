/*
 * Pairs an order id with a transaction id, both mutable non-null strings.
 */
package com.elrinex.parcoin.data

data class Data (
        var orderId: String,
        var transactionId: String
)
