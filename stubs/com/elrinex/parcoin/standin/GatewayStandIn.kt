// Stand-in for the Sber payment gateway (its server is not to be had here): orders, card payment by
// seToken or by binding, 3-D Secure 1 and 2 pages, bindings and Google Pay, answering the JSON that
// SberResult and the data classes read.
package com.elrinex.parcoin.standin

import android.util.Base64
import com.elrinex.parcoin.utils.checkSumCreditCard
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.security.KeyPairGenerator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import javax.crypto.Cipher

class GatewayStandIn(private val data: StandInData, val url: String) {
    class Card(val number: String, val expiry: String, val outcome: String)
    class Binding(val bindingId: String, val userId: String, val card: Card)
    class Pending(val card: Card, val bind: Boolean, val transId: String?)
    class Order(
        val orderId: String, val orderNumber: String, val amount: Int, val userId: String,
        val ticketCode: String, val returnUrl: String, var paidAt: Long? = null, var pending: Pending? = null
    )

    /**
     * A new RSA key pair is made each time this class is created, so a seToken decrypts only if it
     * was built with this instance's publicKey; the real gateway's key is issued by the bank and
     * not made per run.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val publicKey: String = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
    val orders = mutableListOf<Order>()
    val bindings = mutableListOf<Binding>()

    fun register(ticketCode: String, amount: Int, userId: String, returnUrl: String): Order {
        val orderId = UUID.randomUUID().toString()
        return Order(orderId, "P${orders.size + 1}-$ticketCode", amount, userId, ticketCode, "$returnUrl?orderId=$orderId")
            .also { orders.add(it) }
    }

    fun ticketPaidOrders(ticketCode: String) = orders.filter { it.ticketCode == ticketCode && it.paidAt != null }

    /** When the ticket's paid orders cover the amount, the time of the last payment. */
    fun paidAt(ticketCode: String, amount: Int): Long? {
        val paid = ticketPaidOrders(ticketCode)
        return if (paid.isNotEmpty() && paid.sumOf { it.amount } >= amount) paid.maxOf { it.paidAt!! } else null
    }

    fun paidOrders(userId: String) = orders.filter { it.userId == userId && it.paidAt != null }

    fun handle(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.removePrefix("/payment/")
        if (path == "google/payment.do") return googlePay(JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject)
        if (path == "3ds2/method" || path == "3ds2/methodServer") return htmlReply("")
        val form = readForm(exchange) + parseQuery(exchange.requestURI.query)
        if (path == "acsRedirect.do" || path == "acs2.do") return acsPage(form)
        if (path == "acsConfirm.do") return acsConfirm(form)
        if (form["userName"] != data.merchant.userName || form["password"] != data.merchant.password) {
            return failure(5, "Доступ запрещён")
        }
        return when (path) {
            "rest/paymentorder.do" -> payByCard(form)
            "rest/paymentOrderBinding.do" -> payByBinding(form)
            "rest/getBindings.do" -> getBindings(form["clientId"])
            "rest/unBindCard.do" ->
                if (bindings.removeIf { it.bindingId == form["bindingId"] }) success(JsonObject())
                else failure(2, "Связка не найдена")
            else -> failure(4, "Неизвестный запрос")
        }
    }

    private fun payByCard(form: Map<String, String>): Reply {
        val order = orders.firstOrNull { it.orderId == form["MDORDER"] } ?: return failure(6, "Заказ не найден")
        // seToken: "timestamp/uuid/number/cvc/YYYYMM/orderId", RSA-encrypted with our public key
        val fields = try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
            String(cipher.doFinal(Base64.decode(form["seToken"], Base64.DEFAULT))).split("/")
        } catch (e: Exception) {
            return failure(5, "Не удалось расшифровать данные карты")
        }
        if (fields.size != 6 || fields[5] != order.orderId) return failure(5, "Данные карты не относятся к заказу")
        val (number, cvc, expiry) = Triple(fields[2], fields[3], fields[4])
        if (!number.checkSumCreditCard()) return failure(5, "Неверный номер карты")
        if (!cvc.matches(Regex("\\d{3}"))) return failure(5, "Неверный CVC")
        val month = expiry.takeLast(2).toIntOrNull() ?: 0
        if (month !in 1..12 || expiry < SimpleDateFormat("yyyyMM").format(Date())) return failure(5, "Срок действия карты истёк")
        // The outcome comes from the data file's card list by number, and any other valid number
        // is paid at once; with the real gateway, the outcome is decided by the card's issuing
        // bank.
        val card = Card(number, expiry, data.cards.firstOrNull { it.number == number }?.outcome ?: "paid")
        return pay(order, card, form["bindingNotNeeded"] != "true", form["threeDSServerTransId"])
    }

    private fun payByBinding(form: Map<String, String>): Reply {
        val order = orders.firstOrNull { it.orderId == form["mdOrder"] } ?: return failure(6, "Заказ не найден")
        val binding = bindings.firstOrNull { it.bindingId == form["bindingId"] && it.userId == order.userId }
            ?: return failure(2, "Связка не найдена")
        if (form["cvc"]?.matches(Regex("\\d{3}")) != true) return failure(5, "Неверный CVC")
        return pay(order, binding.card, false, form["threeDSServerTransId"])
    }

    private fun pay(order: Order, card: Card, bind: Boolean, transId: String?): Reply {
        if (order.paidAt != null) return failure(7, "Заказ уже оплачен")
        return when (card.outcome) {
            "declined" -> failure(5, "Операция отклонена банком, обратитесь в банк, выпустивший карту")
            "3ds1" -> {
                order.pending = Pending(card, bind, null)
                success(JsonObject().apply {
                    addProperty("acsUrl", url + "acsRedirect.do")
                    addProperty("paReq", Base64.encodeToString(order.orderId.toByteArray(), Base64.NO_WRAP))
                })
            }
            "3ds2" -> if (transId == null) {
                val newTransId = UUID.randomUUID().toString()
                order.pending = Pending(card, bind, newTransId)
                success(JsonObject().apply {
                    addProperty("is3DSVer2", true)
                    addProperty("threeDSServerTransId", newTransId)
                    addProperty("threeDSMethodURL", url + "3ds2/method")
                    addProperty("threeDSMethodURLServer", url + "3ds2/methodServer")
                    addProperty("threeDSMethodDataPacked", Base64.encodeToString("{\"threeDSServerTransID\":\"$newTransId\"}".toByteArray(), Base64.NO_WRAP))
                })
            } else if (order.pending?.transId != transId) {
                failure(5, "Неизвестная транзакция 3-D Secure")
            } else success(JsonObject().apply {
                addProperty("acsUrl", url + "acs2.do")
                addProperty("packedCReq", Base64.encodeToString("${order.orderId}:$transId".toByteArray(), Base64.NO_WRAP))
            })
            else -> {
                complete(order, card, bind)
                success(JsonObject().apply { addProperty("redirect", order.returnUrl) })
            }
        }
    }

    private fun complete(order: Order, card: Card, bind: Boolean) {
        order.paidAt = now()
        order.pending = null
        if (bind && bindings.none { it.userId == order.userId && it.card.number == card.number }) {
            bindings.add(Binding(UUID.randomUUID().toString(), order.userId, card))
        }
    }

    /** The bank's confirmation page: by order id (3-D Secure 1) or by the posted creq (2). */
    private fun acsPage(form: Map<String, String>): Reply {
        val orderId = form["orderId"] ?: String(Base64.decode(form["creq"] ?: "", Base64.DEFAULT)).substringBefore(":")
        val order = orders.firstOrNull { it.orderId == orderId && it.pending != null }
            ?: return htmlReply("Платёж не найден")
        return htmlReply("<p>Подтвердите оплату ${order.amount / 100} ₽ картой *${order.pending!!.card.number.takeLast(4)}</p>" +
            "<form method=\"post\" action=\"${url}acsConfirm.do\"><input type=\"hidden\" name=\"orderId\" value=\"$orderId\"/>" +
            "<button type=\"submit\">Подтвердить</button></form>")
    }

    private fun acsConfirm(form: Map<String, String>): Reply {
        val order = orders.firstOrNull { it.orderId == form["orderId"] }
        val pending = order?.pending
        // Posting the confirm form is enough to complete the payment here, whereas the real 3-D
        // Secure page belongs to the card's bank, which decides whether to approve.
        val status = if (order != null && pending != null) "paid".also { complete(order, pending.card, pending.bind) } else "unpaid"
        return htmlReply("<script>AndroidFunction.postMessage('{\"status\":\"$status\"}');</script>")
    }

    private fun getBindings(clientId: String?): Reply {
        val list = bindings.filter { it.userId == clientId }
        if (list.isEmpty()) return failure(2, "Информация не найдена")
        return success(JsonObject().apply {
            add("bindings", JsonArray().apply {
                list.forEach { b ->
                    add(JsonObject().apply {
                        addProperty("bindingId", b.bindingId)
                        addProperty("maskedPan", b.card.number.take(6) + "**" + b.card.number.takeLast(4))
                        addProperty("expiryDate", b.card.expiry)
                    })
                }
            })
        })
    }

    private fun googlePay(request: JsonObject): Reply {
        val order = orders.firstOrNull { it.orderNumber == request["orderNumber"]?.asString }
        val message = when {
            request["merchant"]?.asString != data.merchant.userName.replace("-api", "") -> "Неизвестный магазин"
            order == null -> "Заказ не найден"
            order.paidAt != null -> "Заказ уже оплачен"
            // Any non-empty paymentToken is accepted here, whereas the real gateway must decrypt
            // the Google Pay token to charge the card.
            request["paymentToken"]?.asString.isNullOrEmpty() -> "Пустой платёжный токен"
            request["amount"]?.asString != order.amount.toString() -> "Сумма не совпадает с заказом"
            else -> null
        }
        return jsonReply(JsonObject().apply {
            addProperty("success", message == null)
            if (message == null) {
                order!!.paidAt = now()
                add("data", JsonObject().apply {
                    addProperty("orderId", order.orderId)
                    addProperty("transactionId", UUID.randomUUID().toString())
                })
            } else add("error", JsonObject().apply {
                addProperty("code", 10); addProperty("description", message); addProperty("message", message)
            })
        })
    }

    private fun success(json: JsonObject) = jsonReply(json.apply { addProperty("errorCode", "0") })

    private fun failure(code: Int, message: String) = jsonReply(JsonObject().apply {
        addProperty("errorCode", code.toString()); addProperty("errorMessage", message)
    })
}
