/*
 * Sends HTTP calls through one OkHttpClient and turns JSON replies into typed results. The
 * callback form enqueues a POST. When a client device is given, it logs failures and responses
 * through apiRequest.sendLog on a new thread. It then passes the body to the subclass's
 * prepareResult, whose ResponseHandler supplies the result and error given to RequestCallBack. The
 * plain request and sendLog block the calling thread.
 */
package com.elrinex.parcoin.requests

import com.elrinex.parcoin.data.SberCardPaymentRequestResult
import com.elrinex.parcoin.requests.api.apiRequest
import com.elrinex.parcoin.utils.messageSendLog
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.io.IOException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLHandshakeException

import kotlin.concurrent.thread

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

abstract class BaseRequest() {

    /**
     * Shared by every call from this instance so OkHttp can reuse connections; connecting, reading
     * and writing each give up after 20 seconds.
     */
    private val client: OkHttpClient = OkHttpClient().newBuilder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    protected val gson: Gson = Gson()

    // request with getting result from server
    fun <RESULT : Any> request(
        url: String,
        headers: Headers?,
        body: RequestBody,
        clientDevice: String?,
        resultType: Class<RESULT>,
        callback: RequestCallBack<RESULT>
    ) {
        val request: Request = Request.Builder().url(url).headers(headers ?: headersOf()).post(body).build()
        try {
            client.newCall(request).enqueue(object : Callback {
                // Runs on an OkHttp worker thread, not the caller's; the callback gets a null
                // result and a fixed error message.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    if(clientDevice != null) {
                        thread {
                            apiRequest.sendLog(messageSendLog("sber_paymentorderdo_error", e.javaClass.name, clientDevice))
                        }
                    }
                    val errorMessage = "Возникла ошибка, попробуйте еще раз."
                    callback.call(null, Error(errorMessage))
                }
                override fun onResponse(call: Call, response: Response) {
                    // peekBody reads a copy of the whole body; the response is closed after it.
                    val bodyStr = response.use { it.peekBody(Long.MAX_VALUE).string() }
                    // The handler parses in its constructor, so its result and error are ready as
                    // soon as prepareResult returns.
                    val handler = prepareResult(bodyStr, resultType)
                    var logMessage = ""
                    // Only this result type fills logMessage; for any other type the logged
                    // text is empty.
                    if (resultType == SberCardPaymentRequestResult::class.java){
                        // With no handler error, the logged text is the body re-serialised through
                        // Gson's JsonObject.
                        logMessage = handler.error?.let { handler.error.toString() } ?: Gson().fromJson(bodyStr, JsonObject::class.java).toString()
                    }
                    if(clientDevice != null) {
                        thread {
                            apiRequest.sendLog(messageSendLog("sber_paymentorderdo_response", logMessage, clientDevice))
                        }
                    }

                    // Both values come straight from the handler and either may be null.
                    callback.call(handler.result, handler.error)
                }
            })

        } catch (ssl: SSLHandshakeException) {
            ssl.printStackTrace()
            callback.call(null, Error("Проблемы с подключением к серверу. Проверьте Ваш доступ к интернету"))
        }

    }

    // request without getting result from server
    fun request(url: String) {
        try {
            val request: Request = Request.Builder().url(url).get().build()
            // execute() blocks the caller until the reply arrives; close frees the connection
            // without reading the body.
            client.newCall(request).execute().close()

        } catch (ssl: SSLHandshakeException) {
            ssl.printStackTrace()
        }
    }

    fun sendLog(
        url: String,
        headers: Headers?,
        body: RequestBody
    ){
        try {
            val request: Request = Request.Builder()
                .url(url)
                .headers(headers ?: headersOf())
                .post(body)
                .build()

            // Any failure is only printed, so a lost log never reaches the caller.
            client.newCall(request).execute().close()

        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Subclasses build the ResponseHandler that turns the raw body into a RESULT and an Error.
     */
    protected abstract fun <RESULT : Any> prepareResult(
        bodyStr: String,
        resultType: Class<RESULT>
    ): ResponseHandler<RESULT>

}
