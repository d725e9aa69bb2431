/*
 * Sends messages to the Parcoin endpoint as plain text built by encodeJWT, with an X-Token header
 * when a token is known. Replies are parsed by ApiResult through prepareResult. Both request
 * overloads end in BaseRequest.request. sendLog reads the token from Prefs instead of taking it as
 * a parameter.
 */
package com.elrinex.parcoin.requests.api

import com.elrinex.parcoin.requests.BaseRequest
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.ResponseHandler
import com.elrinex.parcoin.utils.Constants
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.encodeJWT
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class ApiRequest : BaseRequest() {

    /**
     * Override that sets how reply bodies are parsed: each one goes to ApiResult.
     */
    override fun <RESULT : Any> prepareResult(
        bodyStr: String,
        resultType: Class<RESULT>
    ): ResponseHandler<RESULT> {
        return ApiResult(bodyStr, resultType)
    }

    fun <RESULT : Any> request(message: String, resultType: Class<RESULT>, callback: RequestCallBack<RESULT>)
    {
        request(message, null, resultType, callback)
    }

    /**
     * A null token sends an empty header set. The fourth base-request argument is null here, while
     * SberRequest passes clientDevice in that position.
     */
    fun <RESULT : Any> request(message: String, token: String?, resultType: Class<RESULT>, callback: RequestCallBack<RESULT>)
    {
        super.request(
                Constants.PARCOIN_URL,
                if(token!=null) Headers.headersOf("X-Token", token) else Headers.headersOf(),
                encodeJWT(message).toRequestBody("text/plain".toMediaType()),
                null,
                resultType,
                callback
        )
    }

    fun sendLog(message: String)
    {
        // The token is read at each call, so a token saved to Prefs later is used. If none is
        // stored, the log goes out without X-Token.
        val token: String? = Prefs.getString("token")
        super.sendLog(
                Constants.PARCOIN_URL,
                if(token!=null) Headers.headersOf("X-Token", token) else Headers.headersOf(),
                encodeJWT(message).toRequestBody("text/plain".toMediaType())
        )
    }


}
