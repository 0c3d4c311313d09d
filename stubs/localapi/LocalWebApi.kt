// Stand-in for Google's web APIs that the app calls over HTTP: Places nearby search
// (GET maps/api/place/nearbysearch/json) and FCM legacy send (POST fcm/send). Serves both on
// 127.0.0.1 at a free port, from its own data file (/localapi/places.json), and points the app's
// settings "fooddiary.places.url" and "fooddiary.fcm.url" at itself.
package localapi

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class LocalWebApi private constructor(private val serverKey: String) {

    /** One accepted fcm/send body. */
    data class Message(val to: String, val data: Map<String, String>)

    private val places: JsonArray = LocalWebApi::class.java.getResourceAsStream("/localapi/places.json")
        ?.reader()?.use { JsonParser.parseReader(it).asJsonArray }
        ?: error("/localapi/places.json is not on the class path")
    private val received = CopyOnWriteArrayList<Message>()
    private val messageIds = AtomicLong(1)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Messages accepted so far, in arrival order. */
    val messages: List<Message> get() = received.toList()

    /** Waits up to [timeoutMs] until [count] messages have arrived; returns those that have. */
    fun awaitMessages(count: Int, timeoutMs: Long = 5000): List<Message> {
        val end = System.currentTimeMillis() + timeoutMs
        while (received.size < count && System.currentTimeMillis() < end) Thread.sleep(20)
        return messages
    }

    fun stop() {
        server.stop(0)
        if (System.getProperty(PLACES) == url) System.clearProperty(PLACES)
        if (System.getProperty(FCM) == url) System.clearProperty(FCM)
    }

    private fun nearbySearch(ex: HttpExchange) {
        if (ex.requestMethod != "GET") return ex.answer(405, "")
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val out = JsonObject()
        out.add("html_attributions", JsonArray())
        val results = JsonArray()
        out.add("results", results)
        val at = q["location"]?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }
        val radius = q["radius"]?.toDoubleOrNull()
        val status = when {
            // Any non-blank key passes, unlike Google's Places API, which checks the key.
            q["key"].isNullOrBlank() -> "REQUEST_DENIED"
            // A radius is always required here, so a rankby=distance request, which Google accepts
            // without one, gets INVALID_REQUEST.
            at?.size != 2 || radius == null || radius <= 0 -> "INVALID_REQUEST"
            else -> {
                val type = q["type"]
                for (p in places) {
                    val place = p.asJsonObject
                    val loc = place.getAsJsonObject("geometry").getAsJsonObject("location")
                    val d = distance(at[0], at[1], loc["lat"].asDouble, loc["lng"].asDouble)
                    val types = place.getAsJsonArray("types").map { it.asString }
                    if (d <= radius && (type == null || type in types)) results.add(place)
                }
                // Every place within the radius is returned at once, whereas Google's nearby
                // search gives 20 at a time with a next_page_token.
                if (results.size() == 0) "ZERO_RESULTS" else "OK"
            }
        }
        out.addProperty("status", status)
        ex.answer(200, out.toString())
    }

    private fun send(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return ex.answer(405, "")
        if (ex.requestHeaders.getFirst("Authorization") != "key=$serverKey") {
            return ex.answer(401, "Unauthorized")
        }
        val body = try {
            JsonParser.parseString(ex.requestBody.reader().use { it.readText() }).asJsonObject
        } catch (e: Exception) {
            return ex.answer(400, "JSON_PARSING_ERROR")
        }
        // Only a string "to" is taken; the legacy FCM API also accepts a registration_ids array,
        // which gets 400 here.
        val to = body["to"]?.takeIf { it.isJsonPrimitive }?.asString ?: return ex.answer(400, "Missing \"to\"")
        val data = body.getAsJsonObject("data")?.entrySet()
            ?.associate { (k, v) -> k to (if (v.isJsonPrimitive) v.asString else v.toString()) } ?: emptyMap()
        // Every target counts as delivered with no token check, whereas FCM reports an unknown
        // token as a failure in results.
        received.add(Message(to, data))
        val out = JsonObject()
        out.addProperty("multicast_id", System.nanoTime())
        out.addProperty("success", 1)
        out.addProperty("failure", 0)
        out.addProperty("canonical_ids", 0)
        out.add("results", JsonArray().apply {
            add(JsonObject().apply { addProperty("message_id", "0:${messageIds.getAndIncrement()}") })
        })
        ex.answer(200, out.toString())
    }

    private fun HttpExchange.answer(code: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.set("Content-Type", if (code == 200) "application/json; charset=UTF-8" else "text/plain")
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
    }

    /** Handles a request only at its exact path; anything below it is 404. */
    private fun route(path: String, handle: (HttpExchange) -> Unit) {
        server.createContext(path) { ex ->
            try {
                if (ex.requestURI.path == path) handle(ex) else ex.answer(404, "")
            } catch (e: Exception) {
                ex.answer(500, e.toString())
            }
        }
    }

    companion object {
        const val PLACES = "fooddiary.places.url"
        const val FCM = "fooddiary.fcm.url"

        /** Starts the server; fcm/send accepts only `Authorization: key=[serverKey]`. */
        fun start(serverKey: String): LocalWebApi = LocalWebApi(serverKey).apply {
            route("/maps/api/place/nearbysearch/json", ::nearbySearch)
            route("/fcm/send", ::send)
            server.start()
            System.setProperty(PLACES, url)
            System.setProperty(FCM, url)
        }

        /** Haversine distance in meters. */
        private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
            return 2 * 6371000.0 * asin(sqrt(a))
        }
    }
}
