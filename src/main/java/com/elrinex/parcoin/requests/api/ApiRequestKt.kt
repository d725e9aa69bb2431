/*
 * Shared ApiRequest instance, reachable from Java through ApiRequestKt.
 */
@file:JvmName("ApiRequestKt")

package com.elrinex.parcoin.requests.api

val apiRequest : ApiRequest = ApiRequest()
