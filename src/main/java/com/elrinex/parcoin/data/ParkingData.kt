/*
 * Mutable record of one parking place: its title, address, optional phone and schedule,
 * coordinates, integer distance and carrier.
 */
package com.elrinex.parcoin.data

data class ParkingData(
    var id: Int,
    var title: String,
    var address: String,
    var phone: String?,
    var schedule: String?,
    var lat: Double,
    var lon: Double,
    var distance: Int,
    var carrier: String
)
