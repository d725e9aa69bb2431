// Stand-in for Huawei's scan kit result (no registry here serves it): the scanned text and its
// barcode type, handed back in the scanner's "SCAN_RESULT" extra.
package com.huawei.hms.ml.scan

import android.os.Parcel
import android.os.Parcelable

class HmsScan(@JvmField val originalValue: String?, @JvmField val scanType: Int) : Parcelable {
    companion object {
        const val QRCODE_SCAN_TYPE = 1
        const val CODE128_SCAN_TYPE = 64

        @JvmField
        val CREATOR = object : Parcelable.Creator<HmsScan> {
            override fun createFromParcel(source: Parcel) = HmsScan(source.readString(), source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<HmsScan>(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(originalValue)
        dest.writeInt(scanType)
    }

    override fun describeContents() = 0
}
