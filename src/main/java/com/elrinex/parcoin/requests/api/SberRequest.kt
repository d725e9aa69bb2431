/*
 * Sends a flat JSON object to a URL given by the caller as a multipart form. When a device string
 * is given, it first logs the request through apiRequest. Replies are parsed with SberResult.
 */
package com.elrinex.parcoin.requests.api

import com.elrinex.parcoin.requests.BaseRequest
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.ResponseHandler
import com.elrinex.parcoin.utils.messageSendLog
import com.google.gson.Gson
import okhttp3.MultipartBody

class SberRequest : BaseRequest() {

    override fun <RESULT : Any> prepareResult(
        bodyStr: String,
        resultType: Class<RESULT>
    ): ResponseHandler<RESULT> {
        return SberResult(bodyStr, resultType)
    }

    fun <RESULT : Any> request(message: String, url: String, clientDevice: String?, resultType: Class<RESULT>, callBack: RequestCallBack<RESULT>) {

        // Logging runs on its own thread, so it does not hold up the form request. The log and the
        // request may finish in either order.
        if(clientDevice!=null) {
            Thread({
                apiRequest.sendLog(
                    messageSendLog(
                        "sber_paymentorderdo_request",
                        message,
                        clientDevice
                    )
                )
            }).start()
        }

        var map = HashMap<String,String>()
        // Each top-level JSON field becomes one form part, with its value read as a string.
        map = Gson().fromJson(message, map.javaClass) //This map is Map of KEY VALUE JSON

        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

        for ((key, value) in map) {
            // Newlines are removed from the value, so "a\nb" is sent as "ab".
            bodyBuilder.addFormDataPart(key, value.replace("\n",""))
        }

        super.request(
            url,
            null,
            bodyBuilder.build(),
            clientDevice,
            resultType,
            callBack
        )

    }


}
