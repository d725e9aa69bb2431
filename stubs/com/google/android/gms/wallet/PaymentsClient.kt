// Stand-in for Google Pay's wallet library (a billing service; no registry here serves it): the
// app only keeps a client; it offers no payment.
package com.google.android.gms.wallet

class PaymentsClient internal constructor(val environment: Int)
