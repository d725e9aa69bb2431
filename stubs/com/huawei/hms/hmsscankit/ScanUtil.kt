// Stand-in for Huawei's scan kit (a camera scanner; no registry here serves it): starting a scan
// starts an activity for result; whoever plays the scanner answers with an HmsScan in "SCAN_RESULT".
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.content.Intent
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

object ScanUtil {
    const val ACTION_SCAN = "com.huawei.hms.hmsscankit.SCAN"

    @JvmStatic
    fun isScanAvailable(activity: Activity) = true

    @JvmStatic
    fun startScan(activity: Activity, requestCode: Int, options: HmsScanAnalyzerOptions?): Int {
        activity.startActivityForResult(
            Intent(ACTION_SCAN).putExtra("scanTypes", options?.scanTypes), requestCode
        )
        return 0
    }
}
