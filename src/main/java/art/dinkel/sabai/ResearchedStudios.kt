/*
 * Checks and rebuilds studio listings from three sources: a bundled asset, a hub endpoint and a
 * local cache file. parse handles the asset, which is wrapped in a schemaVersion 1 object;
 * parsePublic handles the bare arrays that fetchPublic returns and that the cache stores. Each
 * accepted row becomes a new JSONObject holding only checked fields; optional fields are mostly
 * copied only when sourceEvidence names them, and a Google Maps search URL is added. writeCache
 * runs parsePublic before writing, and readCache runs it again on load. osmResults and summary
 * prepare rows for display, and every read goes through readBytesBounded.
 */
package art.dinkel.sabai

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object ResearchedStudios {
    const val PUBLIC_PATH = "/api/studios/researched"
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, checked both against the UTF-8 size of raw text and while
     * streaming in readBytesBounded.
     */
    const val MAX_BYTES = 2 * 1024 * 1024
    /**
     * Row cap for parsePublic only; parse uses its own limit of 500.
     */
    const val MAX_ROWS = 5_000

    /**
     * Errors from parse are not caught here, so a single bad row in the asset makes the whole load
     * throw.
     */
    fun readAsset(context: Context): List<JSONObject> =
        context.assets.open("studios-researched.json").use { parse(String(it.readBytesBounded(), Charsets.UTF_8)) }

    /**
     * Absent or JSON null returns null only when required is false. Any present value must be a
     * non-blank String within max with no control characters, so "name": 5 throws rather than
     * being turned into text.
     */
    private fun readText(p: JSONObject, name: String, max: Int, required: Boolean = true): String? {
        val value = p.opt(name)
        if (value == null || value == JSONObject.NULL) {
            require(!required)
            return null
        }
        require(value is String && value.isNotBlank() && value.length <= max && value.none { it.isISOControl() })
        return value
    }

    // Evidence for a field also covers its sub-fields ("name" covers "name.en").
    private fun hasField(evidenceFields: Set<String>, name: String): Boolean =
        evidenceFields.any { it == name || it.startsWith("$name.") }

    /**
     * Whole-document checks throw, but per-row failures are caught and only drop that row. The
     * final check throws when the input had rows and none survived; an empty array gives an empty
     * list.
     */
    fun parsePublic(raw: String): List<JSONObject> {
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        val rows = JSONArray(raw)
        require(rows.length() <= MAX_ROWS)
        val seen = mutableSetOf<String>()
        return buildList {
            for (index in 0 until rows.length()) {
                val valid = runCatching {
                    val p = rows.getJSONObject(index)
                    val id = readText(p, "id", 140)!!
                    require(Regex("researched-[a-z0-9-]{1,120}|osm-(node|way|relation)-[0-9]{1,20}|osm-[0-9]{1,20}").matches(id))
                    // Must be the JSON boolean true; the string "true" is not equal to true and
                    // fails.
                    require(p.opt("regionalCatalog") == true)
                    val sourceUrl = safeUrl(readText(p, "sourceUrl", 2_048)!!) ?: error("Unsafe source")
                    // OSM rows must point at their own OpenStreetMap object.
                    val canonicalOsm = Regex("osm-(node|way|relation)-([0-9]+)").matchEntire(id)
                    if (canonicalOsm != null) require(sourceUrl == "https://www.openstreetmap.org/${canonicalOsm.groupValues[1]}/${canonicalOsm.groupValues[2]}")
                    // Instant.parse only validates; the original string is what gets stored.
                    val verifiedAt = readText(p, "verifiedAt", 80)!!.also { Instant.parse(it) }
                    val evidence = p.getJSONArray("sourceEvidence")
                    require(evidence.length() in 1..100)
                    val evidenceFields = mutableSetOf<String>()
                    val cleanEvidence = JSONArray().apply {
                        for (evidenceIndex in 0 until evidence.length()) {
                            val item = evidence.getJSONObject(evidenceIndex)
                            val field = item.getString("field")
                            require(field.isNotBlank() && field.length <= 80)
                            evidenceFields += field
                            // One evidence URL that safeUrl rejects fails the whole row.
                            put(JSONObject().put("field", field).put("url", safeUrl(item.getString("url")) ?: error("Unsafe evidence")))
                        }
                    }
                    require(hasField(evidenceFields, "name"))
                    val out = JSONObject()
                        .put("id", id)
                        .put("name", readText(p, "name", 120)!!)
                        .put("sourceUrl", sourceUrl)
                        .put("sourceLabel", readText(p, "sourceLabel", 180)!!)
                        .put("verifiedAt", verifiedAt)
                        .put("region", readText(p, "region", 120)!!)
                        .put("regionalCatalog", true)
                        .put("sourceEvidence", cleanEvidence)
                    // Unevidenced fields are skipped, but an evidenced value that is blank or over
                    // 500 chars makes readText throw and drops the row.
                    listOf("address", "phone", "openingHours").forEach { field ->
                        if (hasField(evidenceFields, field)) readText(p, field, 500, false)?.let { out.put(field, it) }
                    }
                    // An invalid website URL is dropped silently, unlike evidence URLs, which
                    // reject the row.
                    if (hasField(evidenceFields, "website")) readText(p, "website", 2_048, false)?.let { website ->
                        safeUrl(website)?.let { out.put("website", it) }
                    }
                    if (p.has("stale")) {
                        require(p.opt("stale") is Boolean)
                        out.put("stale", p.getBoolean("stale"))
                    }
                    // These two fields are copied without any evidence check.
                    listOf("license", "verification").forEach { field ->
                        readText(p, field, 180, false)?.let { out.put(field, it) }
                    }
                    // With both lat and lon evidenced, missing or out-of-range coordinates reject
                    // the row instead of being omitted.
                    if (hasField(evidenceFields, "lat") && hasField(evidenceFields, "lon")) {
                        require(coordinates(p) != null)
                        coordinates(p)?.also { out.put("lat", it.first).put("lon", it.second) }
                    }
                    val services = JSONArray()
                    val sourceServices = p.optJSONArray("services") ?: JSONArray()
                    // The 30-item limit applies even when services are not evidenced; in that case
                    // the list is discarded and an empty array is stored.
                    require(sourceServices.length() <= 30)
                    if (hasField(evidenceFields, "services")) {
                        for (serviceIndex in 0 until sourceServices.length()) {
                            val item = sourceServices.getJSONObject(serviceIndex)
                            val name = item.getString("name")
                            require(name.isNotBlank() && name.length <= 160)
                            // A bad name or sourceUrl rejects the whole row, while a price that is
                            // not a string of at most 120 chars, or a duration outside (0, 360],
                            // is just left out. Unlike parse, a blank price is kept here.
                            val service = JSONObject().put("name", name).put("sourceUrl", safeUrl(item.getString("sourceUrl")) ?: error("Unsafe service"))
                            (item.opt("price") as? String)?.takeIf { it.length <= 120 }?.let { service.put("price", it) }
                            (item.opt("durationMinutes") as? Number)?.toDouble()?.takeIf { it.isFinite() && it > 0 && it <= 360 }?.let { service.put("durationMinutes", it) }
                            services.put(service)
                        }
                    }
                    out.put("services", services)
                    // optString gives "" when there is no address, so name "Sabai Spa" encodes to
                    // query "Sabai+Spa+" with a trailing plus.
                    out.put("googleMapsUrl", "https://www.google.com/maps/search/?api=1&query=" + URLEncoder.encode("${out.getString("name")} ${out.optString("address")}", "UTF-8"))
                    // Runs last, so a row that failed earlier does not claim its id; for
                    // duplicates the first valid row wins.
                    require(seen.add(out.getString("id")))
                    out
                }.getOrNull()
                valid?.let(::add)
            }
        }
            .also { require(rows.length() == 0 || it.isNotEmpty()) }
    }

    /**
     * The base comes from the sabai.hub system property, with trailing slashes trimmed. Redirects
     * are not followed, so a 3xx fails the require just like any other status that is not 200. The
     * body is returned unchecked.
     */
    fun fetchPublic(): String {
        val base = System.getProperty("sabai.hub", "https://hub.example").trimEnd('/')
        val connection = (URL("$base$PUBLIC_PATH").openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 15_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        return try { require(connection.responseCode == 200); connection.inputStream.use { String(it.readBytesBounded(), Charsets.UTF_8) } } finally { connection.disconnect() }
    }

    /**
     * Any failure (missing file, oversize, bad JSON, every row rejected) gives null, which differs
     * from the empty list returned for a stored [].
     */
    fun readCache(context: Context): List<JSONObject>? = runCatching {
        context.cacheDir.resolve("public-studios-v1.json").inputStream()
            .use { parsePublic(String(it.readBytesBounded(), Charsets.UTF_8)) }
    }.getOrNull()

    /**
     * Serializes the rows and checks them with parsePublic, which throws before the file is
     * touched; the parsed result is discarded.
     */
    fun writeCache(context: Context, rows: List<JSONObject>) {
        val text = JSONArray(rows).toString()
        parsePublic(text)
        val atomic = AtomicFile(context.cacheDir.resolve("public-studios-v1.json"))
        val output = atomic.startWrite()
        try {
            output.write(text.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
    }

    /**
     * Stricter than parsePublic: there is no per-row catch, so any invalid row, duplicate id or
     * non-researched id throws for the whole document. Address is mandatory.
     */
    fun parse(raw: String): List<JSONObject> {
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        val root = JSONObject(raw)
        // optInt returns 0 when the key is missing, so a document without schemaVersion is
        // rejected.
        require(root.optInt("schemaVersion") == 1)
        val rows = root.getJSONArray("studios")
        require(rows.length() <= 500)
        val seen = mutableSetOf<String>()
        return buildList {
            for (index in 0 until rows.length()) {
                val p = rows.getJSONObject(index)
                val id = p.getString("id")
                require(Regex("researched-[a-z0-9-]{1,120}").matches(id) && seen.add(id))
                val evidence = p.getJSONArray("sourceEvidence")
                require(evidence.length() > 0)
                val fields = mutableSetOf<String>()
                val cleanEvidence = JSONArray().apply {
                    for (evidenceIndex in 0 until evidence.length()) {
                        val item = evidence.getJSONObject(evidenceIndex)
                        val field = item.getString("field")
                        require(field.isNotBlank() && field.length <= 80)
                        fields += field
                        put(JSONObject().put("field", field).put("url", safeUrl(item.getString("url")) ?: error("Unsafe evidence URL")))
                    }
                }
                require(hasField(fields, "name") && hasField(fields, "address") && p.optBoolean("regionalCatalog"))
                val sourceUrl = safeUrl(p.getString("sourceUrl")) ?: error("Unsafe source URL")
                fun requiredText(name: String, max: Int): String = p.getString(name).also { require(it.isNotBlank() && it.length <= max) }
                // Returns null when the field is absent, null or not evidenced; an evidenced value
                // that is blank or too long throws through requiredText.
                fun optionalText(name: String, max: Int): String? = if (!p.has(name) || p.isNull(name) || !hasField(fields, name)) null else requiredText(name, max)
                val verifiedAt = requiredText("verifiedAt", 80).also { Instant.parse(it) }
                val out = JSONObject()
                    .put("id", id)
                    .put("name", requiredText("name", 120))
                    .put("address", requiredText("address", 500))
                    .put("sourceUrl", sourceUrl)
                    .put("sourceLabel", requiredText("sourceLabel", 180))
                    .put("verifiedAt", verifiedAt)
                    .put("regionalCatalog", true)
                    .put("region", requiredText("region", 120))
                    .put("sourceEvidence", cleanEvidence)
                optionalText("phone", 500)?.let { out.put("phone", it) }
                optionalText("openingHours", 500)?.let { out.put("openingHours", it) }
                // A missing website gives "" from optString, which has no https scheme, so safeUrl
                // returns null and nothing is stored.
                if (hasField(fields, "website")) safeUrl(p.optString("website"))?.let { out.put("website", it) }
                // Unlike parsePublic, invalid coordinates are simply omitted here.
                if (hasField(fields, "lat") && hasField(fields, "lon")) coordinates(p)?.also { out.put("lat", it.first).put("lon", it.second) }
                val services = JSONArray()
                val sourceServices = p.optJSONArray("services") ?: JSONArray()
                require(sourceServices.length() <= 30)
                if (hasField(fields, "services")) {
                    for (serviceIndex in 0 until sourceServices.length()) {
                        val item = sourceServices.getJSONObject(serviceIndex)
                        val name = item.getString("name")
                        require(name.isNotBlank() && name.length <= 160)
                        val service = JSONObject().put("name", name).put("sourceUrl", safeUrl(item.getString("sourceUrl")) ?: error("Unsafe service URL"))
                        (item.opt("price") as? String)?.takeIf { it.isNotBlank() && it.length <= 120 }?.let { service.put("price", it) }
                        (item.opt("durationMinutes") as? Number)?.toDouble()?.takeIf { it.isFinite() && it > 0 && it <= 360 }?.let { service.put("durationMinutes", it) }
                        services.put(service)
                    }
                }
                out.put("services", services)
                out.put("googleMapsUrl", "https://www.google.com/maps/search/?api=1&query=" + URLEncoder.encode("${out.getString("name")} ${out.getString("address")}", "UTF-8"))
                add(out)
            }
        }
    }

    /**
     * Each row is deep-copied through its string form, so the input objects are not changed.
     * Removing regionalCatalog stops summary from showing the region. Rows without usable
     * coordinates get a null distance, which optDouble reads as the infinite fallback, so they
     * sort last.
     */
    fun osmResults(raw: String, lat: Double, lon: Double): List<JSONObject> {
        require(lat in -90.0..90.0 && lon in -180.0..180.0)
        return JSONArray(raw).objects().map { source ->
            JSONObject(source.toString()).apply {
                remove("regionalCatalog")
                val coordinates = coordinates(this)
                if (coordinates == null) { remove("lat"); remove("lon"); put("distanceMeters", JSONObject.NULL) }
                else { val distance = Rules.distanceMeters(lat, lon, this); put("distanceMeters", if (distance.isFinite()) distance else JSONObject.NULL) }
            }
        }.sortedBy { it.optDouble("distanceMeters", Double.POSITIVE_INFINITY) }
    }

    /**
     * Parts are address, region (only for regionalCatalog rows), distance and source label. Blank
     * parts are dropped and the rest are joined with " · ". A distance of 1234.9 is cut by toInt
     * to "1234" plus the meters word; a missing or negative distance shows the distance text
     * instead.
     */
    fun summary(p: JSONObject, language: String): String =
        listOf(p.text("address", StudioSearchCopy.text("address", language)), if (p.optBoolean("regionalCatalog")) p.optString("region") else "",
            (p.opt("distanceMeters") as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }?.let { "${it.toInt()} ${StudioSearchCopy.text("meters", language)}" }
                ?: StudioSearchCopy.text("distance", language), p.text("sourceLabel", "OpenStreetMap"))
            .filter { it.isNotBlank() }.joinToString(" · ")

    fun safeUrl(value: String): String? = runCatching {
        val uri = URI(value)
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null)
        uri.toString()
    }.getOrNull()

    /**
     * Both values must be JSON numbers (a string "12.5" gives null) within latitude and longitude
     * range.
     */
    fun coordinates(p: JSONObject): Pair<Double, Double>? {
        val lat = (p.opt("lat") as? Number)?.toDouble() ?: return null
        val lon = (p.opt("lon") as? Number)?.toDouble() ?: return null
        return (lat to lon).takeIf { lat in -90.0..90.0 && lon in -180.0..180.0 }
    }

    /**
     * Throws as soon as the running total would pass MAX_BYTES, so an oversized stream stops early
     * instead of being fully buffered. Exactly MAX_BYTES is allowed.
     */
    private fun InputStream.readBytesBounded(): ByteArray {
        val bytes = ByteArrayOutputStream()
        val buffer = ByteArray(4_096)
        while (true) {
            val read = read(buffer)
            if (read < 0) return bytes.toByteArray()
            require(bytes.size() + read <= MAX_BYTES)
            bytes.write(buffer, 0, read)
        }
    }
}
