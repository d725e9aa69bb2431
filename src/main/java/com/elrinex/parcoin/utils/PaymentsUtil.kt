/*
 * Builds the JSON requests sent to the Google Pay API and creates the client that sends them. A
 * shared base object holds the API version, and each public builder copies it and adds the allowed
 * card payment method. The ready-to-pay request uses the card method without tokenization. The
 * full payment request attaches gateway tokenization, transaction and merchant details. Both
 * builders return null if JSON building throws.
 */
package com.elrinex.parcoin.utils

import android.app.Activity
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PaymentsUtil{
    /**
     * This object is a template: the builders copy it and never write to it, so repeated calls do
     * not pile fields onto it.
     */
    private val baseRequest =
        JSONObject().apply {
            put("apiVersion", 2)
            put("apiVersionMinor", 0)
        }

    private val allowedCardNetworks = Constants.GOOGLE_PAY_ALLOWED_CARD_NETWORKS

    private val allowedCardAuthMethods = Constants.GOOGLE_PAY_ALLOWED_CARD_AUTH_METHODS

    /**
     * Gets the specification for tokenization using Google Pay Gateway
     */
    private fun gatewayTokenizationSpecification(): JSONObject {
        // Asks Google Pay to return a payment token meant for the named gateway, identified by the
        // merchant id from Constants.
        return JSONObject().apply {
            put("type", "PAYMENT_GATEWAY")
            put(
                "parameters",
                JSONObject(
                    mapOf(
                        "gateway" to "sberbank",
                        "gatewayMerchantId" to Constants.GOOGLE_PAY_GATEWAY_MERCHANT_ID
                    )
                )
            )
        }
    }

    /**
     * Provides support for Google Pay
     */
    private fun baseCardPaymentMethod(): JSONObject {
        return JSONObject().apply {

            val parameters = JSONObject().apply {
                // The auth methods and card networks from Constants limit which cards are
                // accepted.
                put("allowedAuthMethods", allowedCardAuthMethods)
                put("allowedCardNetworks", allowedCardNetworks)
            }

            put("type", "CARD")
            put("parameters", parameters)
        }
    }

    /**
     * Card payment method with the gateway tokenization specification attached
     */
    private fun cardPaymentMethod(): JSONObject {
        val cardPaymentMethod = baseCardPaymentMethod()
        cardPaymentMethod.put("tokenizationSpecification", gatewayTokenizationSpecification())

        return cardPaymentMethod
    }

    /**
     * Determine whether the API to use Google Pay endpoints is configured to
     * support Google Pay
     */
    public fun isReadyToPayRequest(): JSONObject? {
        return try {
            // Copying through toString gives a fresh object, so the put below leaves baseRequest
            // unchanged. Callers must handle the null returned on JSONException.
            JSONObject(baseRequest.toString()).apply {
                put("allowedPaymentMethods", JSONArray().put(baseCardPaymentMethod()))
            }
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Provides information about the merchant requesting payment information
     */

    private fun getMerchantInfo (merchantName: String): JSONObject {
        return JSONObject().put("merchantName", merchantName)
    }

    fun createPaymentsClient(activity: Activity): PaymentsClient {
        // The environment constant selects which Google Pay environment this client talks to.
        val walletOptions = Wallet.WalletOptions.Builder()
            .setEnvironment(Constants.GOOGLE_PAY_PAYMENTS_ENVIRONMENT)
            .build()

        return Wallet.getPaymentsClient(activity, walletOptions)
    }

    /**
     * Builds the full payment data request for the given price and merchant
     */
    public fun getPaymentDataRequest(price: String, merchantName: String): JSONObject? {
        try {
            val paymentDataRequest = JSONObject(baseRequest.toString()).apply {
                put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod()))
                // The price is passed through unchanged, so callers must supply it as a decimal
                // string, for example "150.00".
                put("transactionInfo", getTransactionInfo(price))
                put("merchantInfo", getMerchantInfo(merchantName))

                val shippingAddressParams = JSONObject().apply {
                    put("phoneNumberRequired", false)

                    put("allowedCountryCodes", JSONArray(Constants.GOOGLE_PAY_SHIPPING_SUPPORTED_COUNTRIES))
                }

                // Shipping is not requested, yet the parameters are still attached; they only take
                // effect if shippingAddressRequired becomes true.
                put("shippingAddressRequired", false)
                put("shippingAddressParameters", shippingAddressParams)
            }
            return paymentDataRequest
        } catch (e: JSONException) {
            return null
        }
    }

    private fun getTransactionInfo(price: String): JSONObject {
        return JSONObject().apply {
            put("totalPrice", price)
            // FINAL marks the amount as fixed. Country and currency are hard-coded to RU and RUB
            // for every request.
            put("totalPriceStatus", "FINAL")
            put("countryCode", "RU")
            put("currencyCode", "RUB")
        }
    }
}
