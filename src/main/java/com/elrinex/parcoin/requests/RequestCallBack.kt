/*
 * Receives a request's outcome: a result, an error, or either as null.
 */
package com.elrinex.parcoin.requests

interface RequestCallBack<in RESULT> {
    fun call(requestResult: RESULT?, error: Error?)
}
