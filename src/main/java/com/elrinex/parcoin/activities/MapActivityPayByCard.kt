/*
 * Sends the card payment's redirect, when present, through apiRequest and waits for that job with
 * join, then starts a new coroutine calling the activity's checkTicketAfterPay.
 */
package com.elrinex.parcoin.activities

import com.elrinex.parcoin.data.SberCardPaymentRequestResult
import com.elrinex.parcoin.requests.api.apiRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.payByCard(requestResult: SberCardPaymentRequestResult,
                                              activity: MapActivity
) {
    val job = launch {
        requestResult.redirect?.let { redirect ->
            apiRequest.request(redirect)
        }
    }

    job.join()

    launch {
        activity.checkTicketAfterPay()
    }
}
