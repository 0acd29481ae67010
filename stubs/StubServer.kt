// Stand-in for the app's server, which can't be had here: the digits, bid window and bid submit
// calls, answered from each request and the wallets it keeps. Tests start it on this machine.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate

class StubServer(private val balance: Int, private val minBid: Int, private val maxBid: Int, port: Int = 0) {

    private val wallets = HashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every panna: three digits in ascending order, 0 counted as 10. */
    private val pannas = (1..10).flatMap { a -> (a..10).flatMap { b -> (b..10).map { c -> "${a % 10}${b % 10}${c % 10}" } } }

    val url get() = "http://localhost:${server.address.port}/"

    init {
        route("getSpDpTpDigits", ::digits)
        route("Bid_window_currentdate") { body ->
            JsonObject().apply {
                addProperty("status", "true")
                addProperty("wallet_amt", wallet("${body["unique_token"]}"))
                addProperty("min_bid_amount", minBid)
                addProperty("max_bid_amount", maxBid)
                addProperty("new_date", LocalDate.now().toString())
            }
        }
        route("SubmitBidApi", ::submit)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(path: String, answer: (JsonObject) -> JsonObject) = server.createContext("/$path") { exchange ->
        val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        val bytes = synchronized(this) { answer(body) }.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun wallet(token: String) = wallets.getOrPut(token) { balance }

    /** sp, dp and tp name pannas of three, two and one different digits. */
    private fun digits(body: JsonObject): JsonObject {
        val number = body["number"].asString
        val panna = body["panna"].asString
        val kinds = panna.chunked(2).map { mapOf("sp" to 3, "dp" to 2, "tp" to 1)[it] }
        return when {
            number.isEmpty() || !number.all(Char::isDigit) -> failure("Number must be digits: $number")
            kinds.isEmpty() || null in kinds -> failure("Unknown panna: $panna")
            else -> JsonObject().apply {
                addProperty("status", true)
                val found = pannas.filter { it.toSet().size in kinds }.filter { p ->
                    if (number.length == 1) p.sumOf { it.digitToInt() } % 10 == number.toInt() else p.all { it in number }
                }
                add("combinations", JsonArray().apply { found.forEach(::add) })
            }
        }
    }

    private fun submit(body: JsonObject): JsonObject {
        val bid = body["new_result"].asJsonObject
        val token = "${bid["unique_token"]}"
        val sum = bid["result"].asJsonArray.sumOf { it.asJsonObject["points"].asInt }
        if (sum > wallet(token)) return failure("Insufficient balance")
        wallets[token] = wallet(token) - sum
        return JsonObject().apply {
            addProperty("status", true)
            addProperty("msg", "Bid placed")
        }
    }

    private fun failure(msg: String) = JsonObject().apply {
        addProperty("status", false)
        addProperty("msg", msg)
    }
}
