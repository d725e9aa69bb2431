/*
 * Wraps a SberLogData with DeviceInfo; type defaults to "log" when omitted.
 */
package com.elrinex.parcoin.data

data class SberLogRequest(
    val type: String = "log",
    val data: SberLogData,
    val client: DeviceInfo)
