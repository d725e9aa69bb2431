/*
 * Builds JSON request bodies as raw strings for two groups of calls: app-server messages that
 * carry a "type", an optional "data" object and a "client" value, and card-payment requests made
 * of credentials, order, binding and token fields. Every free-text value passes through
 * jsonString, so quotes or backslashes in user input are escaped and cannot break the JSON around
 * them. The client argument is pasted in unquoted, so callers must pass text that is already valid
 * JSON, such as the object string getClientDeviceInfo returns. All functions share one Gson
 * instance and keep no other state.
 */
package com.elrinex.parcoin.utils

import com.google.gson.Gson

private val jsonEncoder = Gson()

/**
 * Gson turns a String into a quoted, escaped JSON string literal, so the result already carries
 * its own quotes: the input He said "hi" becomes "He said \"hi\"".
 */
private fun jsonString(value: String): String = jsonEncoder.toJson(value)

/**
 * Only the phone number is escaped; client goes in as raw JSON, so a malformed client string makes
 * the whole body invalid.
 */
fun messageLogin(phoneNumber: String, client: String): String {
    return """{
                "type": "login",
                "data": {
                    "phone": ${jsonString(phoneNumber)}
                    },
                "client": $client
                }"""
}

fun messageAuth(phoneNumber: String, smsCode: String, client: String): String {
    return """{
                "type": "auth",
                "data": {
                    "phone": ${jsonString(phoneNumber)},
                    "code": ${jsonString(smsCode)}
                    },
                "client": $client
                }"""
}

/**
 * The coordinates are formatted by Double.toString and wrapped in quotes, so the server gets them
 * as strings, e.g. 55.75 becomes "55.75"; very small values come out in exponent form such as
 * "1.0E-4".
 */
fun messageGetParkingList(lat: Double, lon: Double, client: String): String {
    return """{
                    "type": "parking_list",
                    "data": {
                        "lat": "$lat",
                        "lon": "$lon"
                            },
                    "client": $client        
                    }"""
}

fun messageSendLog(subject: String, message: String, client: String): String {
    return """{
                    "type": "log",
                    "data": {
                        "subject": ${jsonString(subject)},
                        "message": ${jsonString(message)}
                            },
                    "client": $client        
                    }"""
}

/**
 * The barcode is a quoted string, while parkId is written as a bare JSON number.
 */
fun messageCheckTicket(barCode: String, parkId: Int, client: String): String {
    return """{
	                "type": "ticket",
	                "data": {
		                "code": ${jsonString(barCode)},
		                "parking_id": $parkId
	                        },
                    "client": $client
                    }"""
}

/**
 * Unlike the other server messages, this one has no data object, only the type and the client.
 */
fun messagePaidTickets(client: String): String {
    return """{
	            "type": "paid_tickets",
                "client": $client
              }"""
}


/**
 * bindingIsNotNeeded is wrapped in quotes, so the body carries the string "true" or "false" rather
 * than a JSON boolean.
 */
fun sberMakePayment(
    userName: String,
    password: String,
    orderNumber: String,
    encryptStr: String,
    cardHolderName: String,
    bindingIsNotNeeded: Boolean
) : String {
    return """{
            "userName":${jsonString(userName)},
            "password":${jsonString(password)},
            "MDORDER":${jsonString(orderNumber)},
            "TEXT":${jsonString(cardHolderName)},
            "seToken":${jsonString(encryptStr)},
            "bindingNotNeeded":"$bindingIsNotNeeded"
    }"""
}

/**
 * Same body as sberMakePayment with one extra field, the 3-D Secure server transaction id, placed
 * last.
 */
fun sberMakePaymentWithTransId(
    userName: String,
    password: String,
    orderNumber: String,
    encryptStr: String,
    cardHolderName: String,
    bindingIsNotNeeded: Boolean,
    transId: String
): String {
    return """{
            "userName":${jsonString(userName)},
            "password":${jsonString(password)},
            "MDORDER":${jsonString(orderNumber)},
            "TEXT":${jsonString(cardHolderName)},
            "seToken":${jsonString(encryptStr)},
            "bindingNotNeeded":"$bindingIsNotNeeded",
            "threeDSServerTransId": ${jsonString(transId)}
    }"""
}

/**
 * Payment by a saved binding uses the key mdOrder in lowercase, whereas the card-token bodies
 * above use MDORDER; the cvc is sent as a string.
 */
fun sberMakePaymentByBinding(
    userName: String,
    password: String,
    orderNumber: String,
    bindingId: String,
    cvc: String
) : String {
    return """{
            "userName":${jsonString(userName)},
            "password":${jsonString(password)},
            "mdOrder":${jsonString(orderNumber)},
            "bindingId":${jsonString(bindingId)},
            "cvc":${jsonString(cvc)}
    }"""
}

fun sberMakePaymentByBindingWithTransId(
    userName: String,
    password: String,
    orderNumber: String,
    bindingId: String,
    cvc: String,
    transId: String
) : String {
    return """{
            "userName":${jsonString(userName)},
            "password":${jsonString(password)},
            "mdOrder":${jsonString(orderNumber)},
            "bindingId":${jsonString(bindingId)},
            "cvc":${jsonString(cvc)},
            "threeDSServerTransId": ${jsonString(transId)}
    }"""
}

fun sberGetBindings(
    userName: String,
    password: String,
    clientId: String
) : String {
    return """{
            "userName":${jsonString(userName)},
            "password":${jsonString(password)},
            "clientId":${jsonString(clientId)}
    }"""
}

fun sberRemoveBindingCard(
    userName: String,
    password: String,
    bindingId: String
) : String {
    return """{
            "userName":${jsonString(userName)},
            "password":${jsonString(password)},
            "bindingId":${jsonString(bindingId)}
    }"""
}

/**
 * The nullable description is first turned into a string template, so a null description is sent
 * as the text "null" instead of a JSON null; returnUrl is a fixed value rather than a parameter.
 */
fun googlePaySber(
    merchant: String,
    orderNumber: String,
    paymentToken: String,
    amount: String,
    description: String?,
    phone: String,
    clientId: String
) : String {
    return """{
            "merchant":${jsonString(merchant)},
            "orderNumber":${jsonString(orderNumber)},
            "paymentToken":${jsonString(paymentToken)},
            "amount":${jsonString(amount)},
            "returnUrl":"https://merchant.example",
            "description":${jsonString("$description")},
            "phone":${jsonString(phone)},
            "clientId":${jsonString(clientId)}
    }"""
}
