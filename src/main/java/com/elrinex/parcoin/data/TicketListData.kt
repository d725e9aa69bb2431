/*
 * Maps the paid_tickets JSON array to items, one PaidTicketData per entry.
 */
package com.elrinex.parcoin.data

import com.google.gson.annotations.SerializedName

data class TicketListData(
    @SerializedName("paid_tickets") val items: List<PaidTicketData>
)
