// Stands in for the servers the app can't reach here: the Sabai API ("sabai.api"), the researched-studio
// hub ("sabai.hub") and, only so that nothing leaves the machine, the product-detail origin ("sabai.catalog").
// One in-process HTTP server on 127.0.0.1 and a free port, working on the data files beside it:
// catalog.json, studios.json, places.tsv, researched.json, reviews.json. start() also points the three
// settings (System properties) at it.
package art.dinkel.sabai.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * start() loads the catalog, studios, researched list and places from the data files, resets all
 * review state from reviews.json, and then binds a fresh server, so calling it again discards the
 * earlier server and every token, rating and report. handle() routes on method plus raw path. A
 * Fail is answered with its own status code, any other exception with 400, and the exchange is
 * always closed. Device tokens come from POST /api/device and must be sent as a Bearer header on
 * the feed, community, studio, geocode and photo routes. The catalog, product, status and
 * researched routes need no token. The tokens, reviews, owners and reports are read and changed
 * only while holding the lock on the reviews list, so concurrent requests see one consistent
 * state.
 */
object StubServer {
    val settings = listOf("sabai.api", "sabai.hub", "sabai.catalog")
    private class Fail(val code: Int, message: String) : Exception(message)
    private class Place(val name: String, val aliases: List<String>, val lat: Double, val lon: Double)

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val random = SecureRandom()
    private val devices = HashMap<String, String>() // token -> pseudonym
    private val reviews = ArrayList<JSONObject>()
    private val owners = HashMap<String, String>() // review id -> token
    private val reports = HashMap<String, MutableSet<String>>() // review id -> reporting tokens
    private var catalog = emptyList<JSONObject>()
    private var catalogVersion = ""
    private var studios = emptyList<JSONObject>()
    private var researched = JSONArray()
    private var places = emptyList<Place>()

    /** Starts the server on 127.0.0.1 with a free port, reading its data from [dir]; returns the port. */
    @Synchronized
    fun start(dir: File = File("stubs")): Int {
        stop()
        val catalogText = File(dir, "catalog.json").readText()
        catalog = objects(JSONObject(catalogText).getJSONArray("products"))
        catalogVersion = sha256(catalogText.toByteArray()).take(12)
        studios = objects(JSONObject(File(dir, "studios.json").readText()).getJSONArray("studios"))
        researched = JSONObject(File(dir, "researched.json").readText()).getJSONArray("studios")
        places = File(dir, "places.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
            val (name, aliases, lat, lon) = line.split('\t')
            Place(name, (aliases.split('|') + name).map(::normal), lat.toDouble(), lon.toDouble())
        }
        synchronized(reviews) {
            devices.clear(); owners.clear(); reports.clear(); reviews.clear()
            reviews += objects(JSONObject(File(dir, "reviews.json").readText()).getJSONArray("reviews"))
        }
        val created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        executor = Executors.newCachedThreadPool().also { created.executor = it }
        created.createContext("/") { exchange -> handle(exchange) }
        created.start()
        server = created
        val port = created.address.port
        settings.forEach { System.setProperty(it, "http://127.0.0.1:$port") }
        return port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val route = exchange.requestMethod + " " + path
            val review = Regex("/api/community/([A-Za-z0-9-]+)(/report)?").matchEntire(path)
            when {
                route == "POST /api/device" -> send(exchange, 200, JSONObject().put("token", device()))
                route == "GET /api/catalog" -> streamCatalog(exchange)
                route == "GET /api/catalog/status" -> send(exchange, 200, JSONObject().put("complete", true)
                    .put("count", catalog.size).put("version", catalogVersion))
                route == "GET /api/products" -> send(exchange, 200, barcode(query["barcode"].orEmpty()))
                route == "GET /api/studios/researched" -> send(exchange, 200, researched)
                route == "GET /api/reviews" -> send(exchange, 200, feed(token(exchange)))
                route == "POST /api/community" -> send(exchange, 200, publish(token(exchange), body(exchange)))
                route == "GET /api/studios" -> { token(exchange); send(exchange, 200, nearby(query)) }
                route == "GET /api/geocode" -> { token(exchange); send(exchange, 200, geocode(query["q"].orEmpty())) }
                route == "POST /api/photo" -> { token(exchange); send(exchange, 200, photo(body(exchange))) }
                review != null && exchange.requestMethod == "DELETE" && review.groupValues[2].isEmpty() ->
                    send(exchange, 200, withdraw(token(exchange), review.groupValues[1]))
                review != null && exchange.requestMethod == "POST" && review.groupValues[2].isNotEmpty() ->
                    send(exchange, 200, report(token(exchange), review.groupValues[1]))
                else -> throw Fail(404, "Not found: $route")
            }
        } catch (fail: Fail) {
            runCatching { send(exchange, fail.code, JSONObject().put("error", fail.message)) }
        } catch (error: Exception) {
            runCatching { send(exchange, 400, JSONObject().put("error", error.message ?: error.javaClass.simpleName)) }
        } finally {
            exchange.close()
        }
    }

    private fun device(): String = synchronized(reviews) {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        devices[token] = "Gast-" + sha256(token.toByteArray()).take(6).uppercase()
        token
    }

    // Calls with the app's device token carry it as "Authorization: Bearer …"; unknown tokens are refused.
    private fun token(exchange: HttpExchange): String {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        synchronized(reviews) { if (token !in devices) throw Fail(401, "Unknown device token") }
        return token
    }

    private fun streamCatalog(exchange: HttpExchange) {
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.bufferedWriter(Charsets.UTF_8).use { out ->
            out.write("[")
            catalog.forEachIndexed { index, product ->
                if (index > 0) out.write(",\n")
                out.write(product.toString())
            }
            out.write("]")
        }
    }

    private fun barcode(code: String): JSONArray {
        if (!code.matches(Regex("[0-9]{8,14}"))) throw Fail(400, "Invalid barcode")
        return JSONArray(catalog.filter { it.optString("barcode") == code })
    }

    private fun feed(token: String): JSONArray = synchronized(reviews) {
        JSONArray(reviews.filter { token !in reports[it.getString("id")].orEmpty() }
            .sortedByDescending { it.optString("createdAt") }
            .map { JSONObject(it.toString()).put("mine", owners[it.getString("id")] == token) })
    }

    // Keeps only what a public rating may hold: the name, 1–5 stars and the product/studio id.
    private fun publish(token: String, body: JSONObject): JSONObject = synchronized(reviews) {
        val name = body.opt("name") as? String
        if (name == null || name.isBlank() || name.length > 160 || name.any { it.isISOControl() }) throw Fail(400, "Invalid name")
        val rating = body.opt("rating") as? Number
        if (rating == null || rating.toDouble() != rating.toInt().toDouble() || rating.toInt() !in 1..5) throw Fail(400, "Invalid rating")
        val target = JSONObject()
        listOf("productId", "studioId").forEach { key ->
            val id = body.opt(key) as? String ?: return@forEach
            if (id.isBlank() || id.length > 256) throw Fail(400, "Invalid $key")
            target.put(key, id)
        }
        if (target.length() != 1) throw Fail(400, "One productId or studioId expected")
        // Publishing the same thing again from the same device replaces the earlier rating under its id.
        val earlier = reviews.firstOrNull { review ->
            owners[review.getString("id")] == token && review.optString("name") == name &&
                listOf("productId", "studioId").all { review.optString(it) == target.optString(it) }
        }
        val id = earlier?.getString("id") ?: ("r-" + ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) })
        earlier?.let { reviews.remove(it) }
        val stored = JSONObject(target.toString()).put("id", id).put("name", name).put("rating", rating.toInt())
            .put("pseudonym", devices.getValue(token)).put("createdAt", Instant.now().toString())
        reviews += stored
        owners[id] = token
        JSONObject(stored.toString()).put("mine", true)
    }

    private fun withdraw(token: String, id: String): JSONObject = synchronized(reviews) {
        val review = reviews.firstOrNull { it.getString("id") == id } ?: throw Fail(404, "Unknown review")
        if (owners[id] != token) throw Fail(403, "Not your review")
        reviews.remove(review)
        owners.remove(id)
        reports.remove(id)
        JSONObject().put("id", id).put("withdrawn", true)
    }

    // A report hides the review from the reporting device's feed.
    private fun report(token: String, id: String): JSONObject = synchronized(reviews) {
        if (reviews.none { it.getString("id") == id }) throw Fail(404, "Unknown review")
        if (owners[id] == token) throw Fail(403, "Own review")
        reports.getOrPut(id) { HashSet() } += token
        JSONObject().put("id", id).put("reported", true)
    }

    private fun nearby(query: Map<String, String>): JSONArray {
        val lat = query["lat"]?.toDoubleOrNull()
        val lon = query["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) throw Fail(400, "Invalid coordinates")
        return JSONArray(studios.map { it to meters(lat, lon, it.getDouble("lat"), it.getDouble("lon")) }
            .filter { it.second <= 4_000.0 }.sortedBy { it.second }.take(60).map { it.first })
    }

    // An exact name or alias wins; otherwise the longest name or alias the typed text contains.
    private fun geocode(text: String): JSONObject {
        val needle = normal(text)
        if (needle.length < 2) throw Fail(400, "Place too short")
        val place = places.firstOrNull { needle in it.aliases }
            ?: places.flatMap { place -> place.aliases.filter { needle.contains(it) }.map { place to it.length } }.maxByOrNull { it.second }?.first
            ?: throw Fail(404, "Place not found")
        return JSONObject().put("name", place.name).put("lat", place.lat).put("lon", place.lon)
    }

    // No package here can recognise packaging, so the record is derived from the image itself.
    private fun photo(body: JSONObject): JSONObject {
        if (body.opt("consent") != true) throw Fail(400, "Consent required")
        val image = body.optString("image")
        if (!image.startsWith("data:image/jpeg;base64,")) throw Fail(400, "JPEG data URI expected")
        val bytes = Base64.getDecoder().decode(image.substringAfter(','))
        if (bytes.isEmpty()) throw Fail(400, "Empty image")
        val hash = sha256(bytes)
        val size = runCatching { ImageIO.read(ByteArrayInputStream(bytes))?.let { "${it.width}×${it.height} px, " } }.getOrNull().orEmpty()
        val names = mapOf("de" to "Fotofund", "ru" to "Находка по фото", "en" to "Photo find", "th" to "สินค้าจากภาพถ่าย")
        val translations = JSONObject()
        names.forEach { (language, name) -> translations.put(language, JSONObject().put("name", "$name ${hash.take(8)}")) }
        return JSONObject().put("product", JSONObject().put("id", "photo-${hash.take(16)}").put("name", "Photo find ${hash.take(8)}")
            .put("category", "other").put("description", "Unconfirmed photo result (${size}${bytes.size} bytes).")
            .put("source", "Photo upload, not confirmed").put("translations", translations))
    }

    private fun body(exchange: HttpExchange): JSONObject = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun send(exchange: HttpExchange, code: Int, value: Any) {
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

    private fun normal(text: String): String = text.lowercase().replace(Regex("[\\s,]+"), " ").trim()

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val radians = Math.PI / 180
        val a = sin((lat2 - lat1) * radians / 2).pow(2) +
            cos(lat1 * radians) * cos(lat2 * radians) * sin((lon2 - lon1) * radians / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }
}
