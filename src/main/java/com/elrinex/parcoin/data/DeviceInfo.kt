/*
 * Holds OS type, OS version, device and carrier strings for Gson JSON.
 */
package com.elrinex.parcoin.data

import com.google.gson.annotations.SerializedName

data class DeviceInfo(
  @SerializedName("os_type") val osType: String,
  @SerializedName("os_version") val osVersion: String,
  val device: String,
  val carrier: String
)
