/*
 * Envelope of a decoded server reply: status, optional message, optional data object and optional
 * SberData, all read by ApiResult.
 */
package com.elrinex.parcoin.requests.api

import com.elrinex.parcoin.data.SberData
import com.google.gson.JsonObject

class ApiJsonResult(   val result: String,
                       val message: String?,
                       val data: JsonObject?,
                       val sber: SberData?) {
}
