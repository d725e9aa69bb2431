/*
 * Passes the error code and message to BaseSberRequestResult and keeps the bound cards from the
 * JSON key bindings; that list may be null.
 */
package com.elrinex.parcoin.data

import com.google.gson.annotations.SerializedName

class SberBindingsRequestResult(
    errorCode: String?,
    errorMessage: String?,
    @SerializedName("bindings") val bindingCards: List<BindingCardData>?
) : BaseSberRequestResult(errorCode, errorMessage) {
}
