/*
 * Shared SberGooglePayRequest instance, reachable from Java through SberGooglePayRequestKt.
 */
@file:JvmName("SberGooglePayRequestKt")

package com.elrinex.parcoin.requests.api

val sberGooglePayRequest : SberGooglePayRequest = SberGooglePayRequest()
