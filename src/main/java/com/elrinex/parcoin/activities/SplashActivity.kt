/*
 * Routes the app start on every resume. It opens ParkListActivity when a token, a still valid
 * expiry and a phone number are all stored, and LoginActivity otherwise. It finishes itself either
 * way, so it leaves the back stack.
 */
package com.elrinex.parcoin.activities

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.elrinex.parcoin.utils.Prefs
import com.elrinex.parcoin.utils.timeIsValid

class SplashActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        checkToken()
    }

    private fun checkToken(){
        val token = getToken()
        if(token != null){
            val tokenExpires = getTokenExpires()
            // The expiry is stored as text and must parse as a Long, since toLong throws on text
            // that is not a number; timeIsValid then decides whether that time still holds.
            if(!tokenExpires.isNullOrEmpty() && timeIsValid(tokenExpires.toLong()) ){
                // если номер телефона есть, переходим на ParkListActivity
                val userPhoneNumber = getPhoneNumber()
                if(!userPhoneNumber.isNullOrEmpty()){
                    val intent = Intent(this, ParkListActivity::class.java)
                    startActivity(intent)
                    finish()
                    return
                }
            }
        }
        // иначе переходим на LoginActivity
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun getToken(): String? {
        return Prefs.getString("token")
    }

    private fun getTokenExpires(): String? {
        return Prefs.getString("tokenExpires")
    }

    private fun getPhoneNumber(): String? {
        return Prefs.getString("phoneNumber")
    }

}
