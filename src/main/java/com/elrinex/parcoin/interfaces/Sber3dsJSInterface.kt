/*
 * Lets a web page's script end the payment screen. postMessage parses the JSON it receives into
 * PaymentStatus and returns the status as the ticketStatus extra with RESULT_OK. It then finishes
 * the host, so the context must be an Activity.
 */
package com.elrinex.parcoin.interfaces

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import com.elrinex.parcoin.activities.MapActivity
import com.google.gson.Gson

class Sber3dsJSInterface(val context: Context) {

    @JavascriptInterface
    fun postMessage(response: String){
        val gson = Gson()
        val paymentStatus = gson.fromJson(response, PaymentStatus::class.java)
        val activityContext = context as Activity
        val intent = Intent(activityContext, MapActivity::class.java)
        intent.putExtra("ticketStatus", paymentStatus.status)
        activityContext.setResult(Activity.RESULT_OK, intent)
        activityContext.finish()
    }
}
