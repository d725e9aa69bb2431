package com.elrinex.parcoin.data

/**
 *
 * Данные привязанной карты
 *
 */

data class BindingCardData(
        var bindingId: String?,
        var maskedPan: String?,
        var expiryDate: String?,
        var cardCvc: String?
) : java.io.Serializable
