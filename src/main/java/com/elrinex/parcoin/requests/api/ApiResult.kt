/*
 * Parses replies from the Parcoin endpoint. It decodes the body with decodeJWT and reads the
 * ApiJsonResult envelope. It then stores any Sber credentials in Prefs. Finally it either converts
 * the data section to the requested type or sets an error.
 */
package com.elrinex.parcoin.requests.api

import com.elrinex.parcoin.requests.Error
import com.elrinex.parcoin.requests.ResponseHandler
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.decodeJWT

class ApiResult<RESULT: Any>(bodyStr: String, resultType: Class<RESULT>)  : ResponseHandler<RESULT>(bodyStr=bodyStr, resultType = resultType) {

    override fun handle(bodyStr: String, resultType: Class<RESULT>) {
        // A body starting with '<' is treated as a markup page rather than encoded JSON. It is
        // reported as a server error without being decoded.
        if (bodyStr.startsWith('<')) {
            setError(Error("Ошибка на сервере"))
            return
        }
        val jsonResult = gson.fromJson(decodeJWT(bodyStr), ApiJsonResult::class.java)

        if(jsonResult.result=="ok") {
            val data = jsonResult.data

            // Credentials are saved before the data check, so they are stored even when the data
            // section is missing.
            if( jsonResult.sber != null ){
                Prefs.putString("sberUserName", jsonResult.sber.userName)
                Prefs.putString("sberPassword", jsonResult.sber.password)
                Prefs.putString("sberUrl", jsonResult.sber.url)
            }

            if (data == null) {
                setError(Error("В ответе от сервера отсутствует обязательная секция 'data'"))
                return
            }
            result = gson.fromJson(data, resultType)
        }
        else if(jsonResult.result=="autherror") {
            setError(Error("autherror"))
            return
        }
        else {
            setError(Error(jsonResult.message!!))
            return
        }

    }

}
