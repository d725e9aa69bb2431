/*
 * Holds the status field that Sber3dsJSInterface reads from JSON with Gson.
 */
package com.elrinex.parcoin.interfaces

data class PaymentStatus (val status: String)
