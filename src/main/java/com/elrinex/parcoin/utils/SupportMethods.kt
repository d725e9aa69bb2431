/*
 * Groups stateless helpers used across the UI: a check of whether a map point has moved far enough
 * to count as new, phone-number cleanup, Russian-language text for distances and ruble amounts, a
 * JSON device description built with Gson, and hiding the on-screen keyboard. Each helper is a
 * companion-object function that works only on its arguments or on the Android services it looks
 * up.
 */
package com.elrinex.parcoin.utils

import android.content.Context
import android.location.Location
import android.os.Build
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.elrinex.parcoin.data.DeviceInfo
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

class SupportMethods {
    companion object {
        /**
         * Location.distanceBetween writes the distance in metres into results[0]; the point counts
         * as new only when it is more than 15 m away, so exactly 15 m returns false.
         */
        fun locationIsNew(from: LatLng, to: LatLng): Boolean {
            val results = floatArrayOf(0.0f)
            Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results)
            val distance = results[0]
            return distance > 15
        }

        /**
         * Strips only plus signs, hyphens, parentheses and spaces, e.g. "+7 (900) 000-00-00"
         * becomes "79000000000"; dots, letters and other characters are kept.
         */
        fun convertPhoneNumber(phone: String) : String {
            return phone.replace("+", "").replace("-", "").replace("(", "").replace(")", "").replace(" ", "")
        }

        fun convertDistance(meters: Int) : String {
            return if (meters < 1000) {
                "${meters} м"
            } else {
                // Integer division truncates, so 1999 m shows as "1 км"; any value below 1000,
                // including negatives, stays in metres.
                val kilometers = meters / 1000
                "${kilometers} км"
            }
        }

        fun convertCurrency(cost: Int) : String {
            // Russian plural form of "ruble" for the given amount
            val amountStr = if (cost % 100 in 5..20) "$cost рублей" else {
                val lastDigit = cost % 10
                if (lastDigit == 1 || cost == 1) "$cost рубль" else {
                    if (lastDigit in 2..4 || cost in 2..4) "$cost рубля" else {
                        if (lastDigit in 5..9 || lastDigit == 0) "$cost рублей" else {
                            "$cost"
                        }
                    }
                }
            }
            return amountStr
        }

        fun getClientDeviceInfo(context: Context): String {
            val telephonyManager = (context.getSystemService(Context.TELEPHONY_SERVICE)) as TelephonyManager

            val operatorName = telephonyManager.networkOperatorName
            val platform = "android"
            val version = Build.VERSION.RELEASE
            val model = Build.MODEL
            val brand = Build.BRAND
            val gson = Gson()
            // Brand and model are merged into one "brand: model" field; the JSON keys come from
            // DeviceInfo's field names as Gson serializes them.
            val deviceInfo = DeviceInfo(platform, version, "$brand: $model", operatorName)
            return gson.toJson(deviceInfo)
        }

        fun hideSoftInput(view: View) {
            val imm: InputMethodManager =
                view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden for the window the view is attached to; the flag 0 requests
            // no extra hide conditions.
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
