/*
 * Wraps the JSON web service whose base address comes from the `sabai.api` system property. Calls
 * made through `request` get a bearer token from `auth`, which reuses the stored token or, when it
 * is blank, registers a device and saves the token it gets back. `raw` opens a new connection for
 * each call, sends an optional JSON body and returns the response text, or throws with the
 * server's `error` text. `catalogStream` passes the open reader to a caller's parser so the
 * catalog can be consumed as it streams.
 */
package art.dinkel.sabai

import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class Api(
    private val token: () -> String,
    private val saveToken: (String) -> Unit,
) {
    companion object {
        private const val DEFAULT_TIMEOUT = 60_000
        private const val SEARCH_TIMEOUT = 5_000
        private fun base(): String = System.getProperty("sabai.api", "https://sabai.example")
    }

    /**
     * Holding the instance lock makes the blank check, the device registration and `saveToken` one
     * step, so parallel first callers wait for one token instead of each posting to the device
     * endpoint.
     */
    @Synchronized
    private fun auth(): String {
        val current = token()
        if (current.isNotBlank()) return current
        // This posts an empty object without a bearer header, because the token does not exist
        // yet.
        val session = JSONObject(raw("POST", "/api/device", JSONObject(), ""))
        val fresh = session.optString("token").ifBlank { session.optString("bearer") }
        require(fresh.isNotBlank()) { "Gerätezugang nicht verfügbar" }
        saveToken(fresh)
        return fresh
    }

    fun catalogStream(consume: (Reader) -> CatalogSnapshot): CatalogSnapshot {
        val connection = (URL(base().trimEnd('/') + "/api/catalog")
            .openConnection() as HttpURLConnection)
        return try {
            connection.connectTimeout = 12_000
            connection.readTimeout = DEFAULT_TIMEOUT
            // A non-2xx status throws IllegalArgumentException before any body is read.
            require(connection.responseCode in 200..299) {
                "Catalog unavailable (${connection.responseCode})"
            }
            // `use` closes the reader once `consume` returns, and the `finally` block disconnects
            // even if `consume` throws.
            connection.inputStream.bufferedReader(Charsets.UTF_8).use(consume)
        } finally {
            connection.disconnect()
        }
    }

    fun publicGet(path: String): String {
        require(path == "/api/catalog/status")
        return raw("GET", path, null, "")
    }

    fun request(method: String, path: String, body: JSONObject? = null): String =
        raw(method, path, body, auth())

    fun barcodeGet(code: String): String {
        // Only 8 to 14 digits are accepted, so the code goes into the query string without
        // encoding; the short search timeout also caps the connect timeout at 5000 ms.
        require(code.matches(Regex("[0-9]{8,14}")))
        return raw("GET", "/api/products?barcode=$code", null, "", SEARCH_TIMEOUT)
    }

    private fun raw(
        method: String,
        path: String,
        body: JSONObject?,
        bearer: String,
        timeout: Int = DEFAULT_TIMEOUT,
    ): String {
        val connection = (URL(base().trimEnd('/') + path).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method
            // The connect timeout is capped at 12 s. The default gives connect 12000 and read
            // 60000, and `SEARCH_TIMEOUT` gives 5000 for both.
            connection.connectTimeout = minOf(12_000, timeout)
            connection.readTimeout = timeout
            connection.setRequestProperty("Content-Type", "application/json")
            // An empty bearer leaves out the header, which is how public, barcode and device calls
            // are sent.
            if (bearer.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $bearer")
            body?.let {
                connection.doOutput = true
                connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
            }
            val ok = connection.responseCode in 200..299
            // The error stream can be null, and then the value becomes empty text through
            // `orEmpty`.
            val value = (if (ok) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // Prefer the server's error message, fall back to the status code.
            if (!ok) throw IllegalStateException(
                runCatching { JSONObject(value).optString("error") }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: "Dienst nicht erreichbar (${connection.responseCode})",
            )
            return value
        } finally {
            connection.disconnect()
        }
    }
}
