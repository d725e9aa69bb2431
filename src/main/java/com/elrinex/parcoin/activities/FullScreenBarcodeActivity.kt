/*
 * Shows a single barcode, taken from the barcode and carrier extras and drawn rotated to fill the
 * full-screen image view, with a button that finishes the activity.
 */
package com.elrinex.parcoin.activities

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.elrinex.parcoin.R
import com.elrinex.parcoin.utils.drawBarcodeRotated

class FullScreenBarcodeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_barcode)
        findViewById<ImageButton>(R.id.closeFullScreenImage).setOnClickListener {
            finish()
        }
    }

    /**
     * The ImageView has its measured width and height by the time focus changes, and the bitmap is
     * redrawn on every focus change.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        val barcodeImage = findViewById<ImageView>(R.id.fullscreenBarcode)
        // toString turns a missing extra into the text null rather than a null value.
        val code = intent.getStringExtra("barcode").toString()
        val carrier = intent.getStringExtra("carrier").toString()
        barcodeImage.setImageBitmap(drawBarcodeRotated(code, barcodeImage.width, barcodeImage.height, carrier))
        super.onWindowFocusChanged(hasFocus)
    }
}
