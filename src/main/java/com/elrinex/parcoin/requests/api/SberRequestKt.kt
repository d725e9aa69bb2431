/*
 * Shared SberRequest instance, reachable from Java through SberRequestKt.
 */
@file:JvmName("SberRequestKt")

package com.elrinex.parcoin.requests.api

val sberRequest : SberRequest = SberRequest()
