// Stand-in for the Parcoin API (its server is not to be had here): takes the app's JWT-encoded
// messages and answers with the JWT-encoded envelope that ApiResult reads.
package com.elrinex.parcoin.standin

import com.elrinex.parcoin.utils.decodeJWT
import com.elrinex.parcoin.utils.encodeJWT
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class ApiStandIn(private val data: StandInData, private val gateway: GatewayStandIn, val url: String) {
    class SmsCode(val code: String, val expires: Long)
    class Session(val phone: String, val userId: String, val expires: Long)

    /** The SMS gateway's outbox: the last code sent to each phone. */
    val sentSms = mutableMapOf<String, SmsCode>()
    val sessions = mutableMapOf<String, Session>()
    val logs = mutableListOf<JsonObject>()
    private val userIds = mutableMapOf<String, String>()

    init {
        data.tickets.forEach { it.enteredAt = now() - it.enteredMinutesAgo * 60 }
    }

    fun handle(exchange: HttpExchange): Reply {
        if (exchange.requestMethod == "GET" && exchange.requestURI.path.endsWith("/return")) {
            return htmlReply("Заказ ${parseQuery(exchange.requestURI.query)["orderId"]} обработан")
        }
        val message = JsonParser.parseString(decodeJWT(exchange.requestBody.readBytes().toString(Charsets.UTF_8))).asJsonObject
        val type = message["type"]?.asString
        val body = message.getAsJsonObject("data") ?: JsonObject()
        val envelope = when (type) {
            "login" -> body["phone"].asString.let { if (it.matches(Regex("7\\d{10}"))) ok(login(it)) else error("Неверный номер телефона") }
            "auth" -> auth(body["phone"].asString, body["code"].asString)
            else -> {
                val session = sessions[exchange.requestHeaders.getFirst("X-Token")]?.takeIf { it.expires > now() }
                if (session == null) JsonObject().apply { addProperty("result", "autherror") }
                else signedIn(type, body, message, session)
            }
        }
        return Reply(200, encodeJWT(envelope.toString()), "text/plain")
    }

    private fun signedIn(type: String?, body: JsonObject, message: JsonObject, session: Session): JsonObject {
        val result = when (type) {
            "parking_list" -> ok(parkingList(body["lat"].asDouble, body["lon"].asDouble))
            "ticket" -> ticket(body["code"].asString, body["parking_id"].asInt, session)
            "paid_tickets" -> ok(paidTickets(session))
            "log" -> {
                logs.add(message)
                println("API log: $body")
                ok(JsonObject())
            }
            else -> error("Неизвестный запрос: $type")
        }
        if (result["result"].asString == "ok") {
            result.add("sber", JsonObject().apply {
                addProperty("userName", data.merchant.userName)
                addProperty("password", data.merchant.password)
                addProperty("url", gateway.url)
            })
        }
        return result
    }

    private fun login(phone: String): JsonObject {
        val code = SmsCode("%04d".format(Random.nextInt(10000)), now() + 60)
        sentSms[phone] = code
        // The code is only printed and kept in sentSms; no SMS is sent, unlike the real service,
        // which delivers the code to the phone.
        println("SMS to $phone: code ${code.code}")
        return JsonObject().apply { addProperty("code_expires", code.expires) }
    }

    private fun auth(phone: String, code: String): JsonObject {
        val sent = sentSms[phone]
        return when {
            sent == null || sent.code != code -> error("Неверный код из СМС")
            sent.expires <= now() -> error("Срок действия кода истёк, запросите новый")
            else -> {
                sentSms.remove(phone)
                val session = Session(phone, userIds.getOrPut(phone) { (1001 + userIds.size).toString() }, now() + 24 * 3600)
                val token = UUID.randomUUID().toString()
                sessions[token] = session
                ok(JsonObject().apply {
                    addProperty("token", token)
                    addProperty("token_expires", session.expires.toString())
                    addProperty("user_id", session.userId)
                })
            }
        }
    }

    private fun parkingList(lat: Double, lon: Double) = JsonObject().apply {
        add("parking_list", JsonArray().apply {
            data.parkings.forEach { p ->
                add(JsonObject().apply {
                    addProperty("id", p.id); addProperty("title", p.title); addProperty("address", p.address)
                    addProperty("phone", p.phone); addProperty("schedule", p.schedule)
                    addProperty("lat", p.lat); addProperty("lon", p.lon); addProperty("carrier", p.carrier)
                    addProperty("distance", distance(lat, lon, p.lat, p.lon))
                })
            }
        })
    }

    /** Kopecks owed now: each started hour past the free minutes at the tariff, less the discount. */
    fun price(ticket: StandInData.Ticket): Pair<Int, Int> {
        val parking = data.parkings.first { it.id == ticket.parkingId }
        val minutes = (now() - ticket.enteredAt) / 60
        val full = if (minutes <= parking.freeMinutes) 0 else ((minutes + 59) / 60).toInt() * parking.tariff
        val discount = minOf(ticket.discount, full)
        return Pair(full - discount, discount)
    }

    private fun ticket(code: String, parkingId: Int, session: Session): JsonObject {
        val ticket = data.tickets.firstOrNull { it.code == code && it.parkingId == parkingId }
            ?: return error("Билет $code не найден на этой парковке")
        val (total, discount) = price(ticket)
        val paidAt = gateway.paidAt(code, total)
        // An extra payment asks only for what the ticket's paid orders do not cover yet.
        val owed = if (paidAt != null) total else total - gateway.ticketPaidOrders(code).sumOf { it.amount }
        return ok(JsonObject().apply {
            addProperty("entered_at", ticket.enteredAt)
            addProperty("parking_time", now() - ticket.enteredAt)
            addProperty("total_price", owed)
            addProperty("discount", discount)
            // Unpaid too: by when the car must leave if it pays now.
            addProperty("exit_to", (paidAt ?: now()) + 15 * 60)
            if (paidAt != null || total < 100) {
                addProperty("status", "paid")
            } else {
                addProperty("status", "unpaid")
                val order = gateway.register(code, owed, session.userId, url + "return")
                add("sber", JsonObject().apply {
                    addProperty("orderNumber", order.orderNumber); addProperty("orderId", order.orderId)
                    addProperty("merchant_title", data.merchant.title); addProperty("item_title", "Парковка, билет $code")
                    addProperty("returnUrl", order.returnUrl)
                    addProperty("userName", data.merchant.userName); addProperty("password", data.merchant.password)
                    addProperty("url", gateway.url); addProperty("key", gateway.publicKey)
                })
            }
        })
    }

    private fun paidTickets(session: Session) = JsonObject().apply {
        add("paid_tickets", JsonArray().apply {
            gateway.paidOrders(session.userId).forEach { order ->
                val ticket = data.tickets.first { it.code == order.ticketCode }
                val parking = data.parkings.first { it.id == ticket.parkingId }
                add(JsonObject().apply {
                    addProperty("code", ticket.code); addProperty("entered_at", ticket.enteredAt)
                    addProperty("parking_time", order.paidAt!! - ticket.enteredAt)
                    addProperty("total_price", order.amount); addProperty("discount", price(ticket).second)
                    addProperty("exit_to", order.paidAt!! + 15 * 60); addProperty("paid_at", order.paidAt)
                    addProperty("title", parking.title); addProperty("carrier", parking.carrier)
                })
            }
        })
    }

    private fun ok(data: JsonObject) = JsonObject().apply { addProperty("result", "ok"); add("data", data) }

    private fun error(message: String) = JsonObject().apply { addProperty("result", "error"); addProperty("message", message) }

    /** Metres along the Earth's surface. */
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return (6_371_000 * 2 * atan2(sqrt(a), sqrt(1 - a))).toInt()
    }
}

fun now() = System.currentTimeMillis() / 1000
