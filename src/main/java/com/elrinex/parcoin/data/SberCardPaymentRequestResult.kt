/*
 * Passes the error fields to BaseSberRequestResult and holds the order id, redirect and 3-D Secure
 * values of a card payment response.
 */
package com.elrinex.parcoin.data

/**
 * Every field is nullable, so callers must check which ones a given response actually filled.
 */
class SberCardPaymentRequestResult(
    errorCode: String?,
    errorMessage: String?,
    val orderId: String?,
    val redirect: String?,
    val paReq: String?,
    val acsUrl: String?,
    val is3DSVer2: Boolean?,
    val threeDSServerTransId: String?,
    val threeDSMethodURL: String?,
    val threeDSMethodURLServer: String?,
    val threeDSMethodDataPacked: String?,
    val packedCReq: String?
) : BaseSberRequestResult(errorCode, errorMessage) {
}
