package com.elrinex.parcoin.requests

/**
 * A failed request's user-facing message, or the text "autherror" for an expired session.
 */
data class Error(val error: String)
