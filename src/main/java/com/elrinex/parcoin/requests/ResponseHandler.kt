/*
 * Holds a parsed server reply. The constructor runs the subclass's handle, which fills result
 * through the protected setter and error through setError, so both are readable once construction
 * ends.
 */
package com.elrinex.parcoin.requests

import com.google.gson.Gson

//TODO think about how to make this without generic types
abstract class ResponseHandler<RESULT>(bodyStr: String, resultType: Class<RESULT>) {
    private var errorValue: Error? = null
    private var resultValue: RESULT? = null
    protected val gson: Gson = Gson()
    var result: RESULT?
        get() = resultValue
        protected set(value) {
            resultValue = value
        }
    open val error: Error?
        get() = errorValue

    init {
        handle(bodyStr, resultType)
    }

    protected fun setError(value: Error?) {
        errorValue = value
    }

    protected abstract fun handle(bodyStr: String, resultType: Class<RESULT>)
}
