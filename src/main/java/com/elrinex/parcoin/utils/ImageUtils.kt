/*
 * Turns a drawable resource into a map marker icon and text into a black-and-white barcode or QR
 * code bitmap. The barcode functions have ZXing encode the text into a bit matrix, copy it pixel
 * by pixel into a bitmap, and return null when encoding throws.
 */
package com.elrinex.parcoin.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

fun createMarkerIcon (context: Context, @DrawableRes vectorImageId: Int): BitmapDescriptor {
    val drawable = ContextCompat.getDrawable(context, vectorImageId)
    // The bounds must match the intrinsic size so that draw() fills the bitmap; a drawable's
    // default bounds are empty, so it would draw nothing.
    drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

    val bitmap = drawable?.let {
        // ARGB_8888 keeps the drawable's transparency, so the marker has no background box.
        Bitmap.createBitmap(it.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    }

    bitmap?.let {
        val canvas = Canvas(it)
        drawable?.draw(canvas)
    }
    return BitmapDescriptorFactory.fromBitmap(bitmap!!)
}

fun drawBarcode(barCode: String, width: Int, height: Int): Bitmap?{
    var bitmap: Bitmap? = null
    val writer = MultiFormatWriter()
    // A margin of 0 stops ZXing from adding a quiet zone, so the bars reach the bitmap's edges.
    val hint = mapOf(EncodeHintType.MARGIN to 0)
    try{
        val bitMatrix = writer.encode(barCode, BarcodeFormat.CODE_128, width, height, hint)
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        for (x in 0 until width){
            for (y in 0 until height){
                if (bitMatrix[x, y]){
                    bitmap.setPixel(x, y, Color.BLACK)
                } else{
                    bitmap.setPixel(x, y, Color.WHITE)
                }
            }
        }

    } catch (e: WriterException){
        e.printStackTrace()
    }
    return bitmap
}

fun drawBarcodeRotated(barCode: String, width: Int, height: Int, carrier: String): Bitmap?{
    var bitmap: Bitmap? = null
    val writer = MultiFormatWriter()
    val hint = mapOf(EncodeHintType.MARGIN to 0)
    // Any carrier other than "bar", compared case-insensitively, gets a QR code.
    val format = if (carrier.lowercase() == "bar") BarcodeFormat.CODE_128 else BarcodeFormat.QR_CODE
    try{
        // Width and height are swapped here and the matrix is read as [y, x], so the image is
        // turned a quarter turn. For width 100 and height 400, the matrix is 400 wide and 100
        // tall, and its columns become the bitmap's rows.
        val bitMatrix = writer.encode(barCode, format, height, width, hint)
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        for (x in 0 until width){
            for (y in 0 until height){
                if (bitMatrix[y, x]){
                    bitmap.setPixel(x, y, Color.BLACK)
                } else{
                    bitmap.setPixel(x, y, Color.WHITE)
                }
            }
        }

    } catch (e: WriterException){
        e.printStackTrace()
    }
    return bitmap
}
