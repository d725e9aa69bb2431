// Stand-in for the PayCards recognizer's result (no registry here serves it): the card's number,
// holder and expiry date, handed back in the "RESULT_PAYCARDS_CARD" extra.
package cards.pay.paycardsrecognizer.sdk

import android.os.Parcel
import android.os.Parcelable

class Card(val cardNumber: String?, val cardHolderName: String?, val expirationDate: String?) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Card> {
            override fun createFromParcel(source: Parcel) = Card(source.readString(), source.readString(), source.readString())
            override fun newArray(size: Int) = arrayOfNulls<Card>(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cardNumber)
        dest.writeString(cardHolderName)
        dest.writeString(expirationDate)
    }

    override fun describeContents() = 0
}
