/*
 * Parses Sber Google Pay replies. A markup body becomes a server error. Otherwise the success flag
 * of SberGooglePayReturnData decides between converting the whole body and reporting the error
 * message.
 */
package com.elrinex.parcoin.requests.api

import com.elrinex.parcoin.App
import com.elrinex.parcoin.R
import com.elrinex.parcoin.data.SberGooglePayReturnData
import com.elrinex.parcoin.requests.Error
import com.elrinex.parcoin.requests.ResponseHandler

class SberGooglePayResult<RESULT: Any>(bodyStr: String, resultType: Class<RESULT>)  : ResponseHandler<RESULT>(bodyStr=bodyStr, resultType = resultType) {
    override fun handle(bodyStr: String, resultType: Class<RESULT>) {
        if (bodyStr.startsWith('<')) {
            setError(Error(App.instance.getString(R.string.error_server)))
            return
        }

        val jsonResult = gson.fromJson(bodyStr, SberGooglePayReturnData::class.java)
        if(jsonResult.success) {
            // The same body is parsed twice: first for the success flag, then as the caller's
            // type.
            result = gson.fromJson(bodyStr, resultType)
            return
        }

        setError(Error(jsonResult.error!!.message))
    }
}
