/*
 * Fetches one product's detail JSON over HTTPS on its own thread. It resumes the calling coroutine
 * with the body, with null on 404, or with an exception. Cancelling disconnects the connection and
 * interrupts the thread.
 */
package art.dinkel.sabai

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PublicDetailHttp(private val origin: String = System.getProperty("sabai.catalog", "https://catalog.example")) {
    suspend fun get(id: String): String? = suspendCancellableCoroutine { continuation ->
        require(id.matches(Regex("allonline-[0-9]+")))
        val base = URI(origin)
        require(base.scheme == "https" && base.userInfo == null && base.rawQuery == null && base.rawFragment == null)
        val url = URL(origin.trimEnd('/') + "/api/catalog/details/$id")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so any 3xx response falls to the else branch and fails.
            instanceFollowRedirects = false
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "GET"
        }
        val thread = Thread {
            try {
                val result = try {
                    when (connection.responseCode) {
                        200 -> {
                            // An unknown length reports -1 and passes; readBounded still caps the
                            // body.
                            require(connection.contentLengthLong <= PublicDetailRules.BODY_LIMIT)
                            Result.success(connection.inputStream.use { PublicDetailRules.readBounded(it, PublicDetailRules.BODY_LIMIT) })
                        }
                        404 -> Result.success(null)
                        else -> throw IllegalArgumentException("Failed requirement.")
                    }
                } catch (error: Exception) {
                    Result.failure(error)
                }
                // After cancellation the continuation is no longer active, so the result is
                // dropped.
                if (continuation.isActive) continuation.resumeWith(result)
            } finally {
                // Runs on every path, so the connection closes even when the result is discarded.
                connection.disconnect()
            }
        }
        continuation.invokeOnCancellation {
            connection.disconnect()
            thread.interrupt()
        }
        thread.start()
    }
}
