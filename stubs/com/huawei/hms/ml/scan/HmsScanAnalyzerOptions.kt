// Stand-in for Huawei's scan kit options (no registry here serves it): the barcode types to scan.
package com.huawei.hms.ml.scan

class HmsScanAnalyzerOptions private constructor(val scanTypes: IntArray) {
    class Creator {
        private var types = IntArray(0)

        fun setHmsScanTypes(type: Int, vararg others: Int) = apply { types = intArrayOf(type, *others) }

        fun create() = HmsScanAnalyzerOptions(types)
    }
}
