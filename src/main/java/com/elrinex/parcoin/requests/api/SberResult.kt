/*
 * Reads Sber form replies by their errorCode and errorMessage fields. On success the body is
 * converted to the caller's type. Otherwise the error text is set, or a resource message that
 * carries the code.
 */
package com.elrinex.parcoin.requests.api

import com.elrinex.parcoin.App
import com.elrinex.parcoin.R
import com.elrinex.parcoin.requests.Error
import com.elrinex.parcoin.requests.ResponseHandler
import com.google.gson.JsonObject

class SberResult<RESULT: Any>(bodyStr: String, resultType: Class<RESULT>)  : ResponseHandler<RESULT>(bodyStr=bodyStr, resultType = resultType) {
    override fun handle(bodyStr: String, resultType: Class<RESULT>) {
        if (bodyStr.startsWith('<')) {
            setError(Error(App.instance.getString(R.string.error_server)))
            return
        }

        var errorMessage: String? = null

        val jsonResult: JsonObject = gson.fromJson(bodyStr, JsonObject::class.java)
        val errorCode = jsonResult["errorCode"].asInt
        // The message is read only for a nonzero code or when errorTypeName is present. So code 0
        // with an errorMessage but no errorTypeName still counts as success.
        if ((errorCode==0 && jsonResult.has("errorTypeName")) || errorCode!=0) {
            if (jsonResult.has("errorMessage"))
                errorMessage = jsonResult["errorMessage"].asString
        }

        // Success is errorCode 0 with no error text; a nonzero errorCode without text is shown
        // with its code.
        if (errorCode == 0 && errorMessage.isNullOrBlank()) {
            result = gson.fromJson(bodyStr, resultType)
            return
        }

        if(!errorMessage.isNullOrBlank())
            setError(Error(errorMessage.toString()))
        else
            setError(Error(App.instance.getString(R.string.error_sber_server, jsonResult["errorCode"].asString)))
    }
}
