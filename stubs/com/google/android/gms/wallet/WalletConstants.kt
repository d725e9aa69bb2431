// Stand-in for Google Pay's wallet library (a billing service; no registry here serves it).
package com.google.android.gms.wallet

object WalletConstants {
    const val ENVIRONMENT_TEST = 3
}
