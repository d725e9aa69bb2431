/*
 * Posts a JSON string, unchanged, to a URL given by the caller, with no headers. Replies go to
 * SberGooglePayResult.
 */
package com.elrinex.parcoin.requests.api

import com.elrinex.parcoin.requests.BaseRequest
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.ResponseHandler
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class SberGooglePayRequest : BaseRequest() {
    override fun <RESULT : Any> prepareResult(
        bodyStr: String,
        resultType: Class<RESULT>
    ): ResponseHandler<RESULT> {
        return SberGooglePayResult(bodyStr, resultType)
    }

    /**
     * Unlike ApiRequest, the message is not passed through encodeJWT and the URL comes from the
     * caller.
     */
    fun <RESULT : Any> request(message: String, url: String, resultType: Class<RESULT>, callBack: RequestCallBack<RESULT>){
        super.request(
            url,
            null,
            message.toRequestBody("application/json".toMediaTypeOrNull()),
            null,
            resultType,
            callBack
        )
    }
}
