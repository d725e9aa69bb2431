/*
 * Holds card number, holder, date and CVC with a bindingIsNotNeeded flag.
 */
package com.elrinex.parcoin.data

data class UnbindingCardData(
    val number: String,
    val holderName: String,
    val date: String,
    val CVC: String,
    val bindingIsNotNeeded: Boolean
)
