// Stand-ins for the two servers that these machines lack, the Parcoin API (ApiStandIn) and the Sber
// payment gateway (GatewayStandIn): one HTTP server on loopback, a free port, state in memory, data
// from stubs/standin-data.json.
package com.elrinex.parcoin.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StandIns(dataFile: File = File("stubs/standin-data.json")) {
    /**
     * Port 0 makes the system pick a free loopback port, so these servers can be reached only from
     * this machine, unlike the real API and gateway at their public addresses.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}/"
    val data: StandInData = Gson().fromJson(dataFile.readText(), StandInData::class.java)
    val gateway = GatewayStandIn(data, baseUrl + "payment/")
    val api = ApiStandIn(data, gateway, baseUrl + "api/")

    init {
        server.createContext("/api/") { exchange -> serve(exchange) { api.handle(exchange) } }
        server.createContext("/payment/") { exchange -> serve(exchange) { gateway.handle(exchange) } }
        server.start()
        println("Stand-ins listening: Parcoin API at ${api.url}, Sber gateway at ${gateway.url}")
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange, handler: () -> Reply) {
        val reply = try {
            synchronized(this) { handler() }
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, "<html><body>${e.javaClass.simpleName}</body></html>", "text/html")
        }
        val bytes = reply.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "${reply.type}; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

class Reply(val status: Int, val body: String, val type: String)

fun jsonReply(json: JsonObject) = Reply(200, json.toString(), "application/json")

fun htmlReply(body: String) = Reply(200, "<!DOCTYPE html><html><body>$body</body></html>", "text/html")

/**
 * The fields of a form post: url-encoded, or multipart as SberRequest sends them.
 */
fun readForm(exchange: HttpExchange): Map<String, String> {
    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
    val boundary = Regex("boundary=([^;]+)").find(type)?.groupValues?.get(1)
        ?: return parseQuery(body)
    return body.split("--$boundary").mapNotNull { part ->
        val name = Regex("name=\"([^\"]*)\"").find(part)?.groupValues?.get(1) ?: return@mapNotNull null
        name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
    }.toMap()
}

fun parseQuery(query: String?): Map<String, String> = (query ?: "").split("&").filter { "=" in it }
    .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

class StandInData(
    val merchant: Merchant,
    val parkings: MutableList<Parking>,
    val tickets: MutableList<Ticket>,
    val cards: List<TestCard>
) {
    class Merchant(val userName: String, val password: String, val title: String)

    class Parking(
        val id: Int, val title: String, val address: String, val phone: String?, val schedule: String?,
        val lat: Double, val lon: Double, val carrier: String, val tariff: Int, val freeMinutes: Int
    )

    /** enteredAt (epoch seconds) is set from enteredMinutesAgo when the API stand-in starts. */
    class Ticket(val code: String, val parkingId: Int, val enteredMinutesAgo: Long, val discount: Int, var enteredAt: Long)

    /** outcome: "paid", "3ds1", "3ds2" or "declined". */
    class TestCard(val number: String, val outcome: String)
}
