package com.elrinex.parcoin.activities

import com.elrinex.parcoin.utils.Prefs

internal fun getAuthToken() : String {
    return Prefs.getString("token")
}

internal fun getClientId() : String {
    return Prefs.getString("userId")
}

/**
 * Reads the key under which LoginActivity stores the entered phone number.
 */
private fun getPhoneNum(): String {
    return Prefs.getString("phoneNumber")
}
