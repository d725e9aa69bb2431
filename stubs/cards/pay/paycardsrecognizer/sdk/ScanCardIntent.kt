// Stand-in for the PayCards recognizer (a camera card scanner; no registry here serves it): the
// intent that starts a scan; whoever plays the scanner answers with a Card in "RESULT_PAYCARDS_CARD".
package cards.pay.paycardsrecognizer.sdk

import android.content.Context
import android.content.Intent

object ScanCardIntent {
    const val ACTION_SCAN_CARD = "cards.pay.paycardsrecognizer.sdk.SCAN_CARD"

    class Builder(private val context: Context?) {
        fun build() = Intent(ACTION_SCAN_CARD)
    }
}
