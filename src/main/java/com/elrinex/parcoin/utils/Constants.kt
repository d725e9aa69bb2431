package com.elrinex.parcoin.utils

import android.util.Base64
import com.elrinex.parcoin.data.BindingCardData
import com.elrinex.parcoin.data.SberData
import com.elrinex.parcoin.data.UnbindingCardData
import com.elrinex.parcoin.fragments.CustomFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONArray
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher

object Constants {
    /**
     * The API endpoint. A setting: tests and the start point it at the stand-in on this machine.
     */
    var PARCOIN_URL = "https://api.parcoin.example/"

    val RUSSIAN_CENTRE = LatLng(61.524010, 105.318756)

    val GOOGLE_PAY_ALLOWED_CARD_NETWORKS = JSONArray(listOf("MASTERCARD", "VISA"))
    val GOOGLE_PAY_ALLOWED_CARD_AUTH_METHODS = JSONArray(listOf("PAN_ONLY", "CRYPTOGRAM_3DS"))
    /**
     * The gateway login without "-api"; MapActivity sets it from the ticket's payment settings.
     */
    var GOOGLE_PAY_GATEWAY_MERCHANT_ID = ""
    const val GOOGLE_PAY_PAYMENTS_ENVIRONMENT = WalletConstants.ENVIRONMENT_TEST
    val GOOGLE_PAY_SHIPPING_SUPPORTED_COUNTRIES = listOf("RU")

    // Gateway addresses, built on the url that the API hands over (it ends with "/")
    fun getSberPaymentUrl(url: String) = "${url}rest/paymentorder.do"
    fun getSberPaymentByBindingUrl(url: String) = "${url}rest/paymentOrderBinding.do"
    fun getSberGetBindings(url: String) = "${url}rest/getBindings.do"
    fun getSberRemoveBinding(url: String) = "${url}rest/unBindCard.do"
    fun getSber3DSUrl(url: String, orderId: String) = "${url}acsRedirect.do?orderId=$orderId"

    /**
     * The payment form for the card on the fragment: a saved card pays by its binding, a new one
     * by the seToken made of its data; with threeDSServerTransId for the second 3-D Secure step.
     */
    fun getSberMakePaymentMessage(fragment: CustomFragment, sber: SberData, threeDSServerTransId: String?): String {
        return when (val card = fragment.getField()) {
            is BindingCardData ->
                if (threeDSServerTransId == null) sberMakePaymentByBinding(sber.userName, sber.password, sber.orderId, card.bindingId!!, card.cardCvc!!)
                else sberMakePaymentByBindingWithTransId(sber.userName, sber.password, sber.orderId, card.bindingId!!, card.cardCvc!!, threeDSServerTransId)
            is UnbindingCardData -> {
                val seToken = createSeToken(card, sber)
                if (threeDSServerTransId == null) sberMakePayment(sber.userName, sber.password, sber.orderId, seToken, card.holderName, card.bindingIsNotNeeded)
                else sberMakePaymentWithTransId(sber.userName, sber.password, sber.orderId, seToken, card.holderName, card.bindingIsNotNeeded, threeDSServerTransId)
            }
            else -> throw IllegalArgumentException("No card data on ${fragment.javaClass.simpleName}")
        }
    }

    /**
     * "timestamp/uuid/number/cvc/YYYYMM/orderId" encrypted (RSA, PKCS#1) with the gateway's public
     * key, in Base64. The card's date is "MM/YY".
     */
    private fun createSeToken(card: UnbindingCardData, sber: SberData): String {
        val expiry = "20" + card.date.substring(3, 5) + card.date.substring(0, 2)
        val plain = "${getCurrentTimestamp()}/${UUID.randomUUID()}/${card.number}/${card.CVC}/$expiry/${sber.orderId}"
        val keyBytes = Base64.decode(sber.key.replace(Regex("-----[A-Z ]+-----|\\s"), ""), Base64.DEFAULT)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes)))
        return Base64.encodeToString(cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
    }
}
