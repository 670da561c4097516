/*
 * Finds a scanned barcode's product in local matches first and in a remote search second, keeping
 * a failed search apart from a confirmed miss.
 */
package art.dinkel.sabai

import org.json.JSONObject

sealed interface BarcodeResult {
    data class Found(val product: JSONObject) : BarcodeResult
    data object NoMatch : BarcodeResult
    // The server could not be asked; this is not a confirmed non-match.
    data object Unavailable : BarcodeResult
}

object BarcodeLookup {
    // Local matches win; otherwise the server's barcode search decides.
    suspend fun lookup(code: String, localMatches: List<JSONObject>, remote: suspend (String) -> List<JSONObject>): BarcodeResult {
        localMatches.firstOrNull()?.let { return BarcodeResult.Found(it) }
        // Any exception from remote becomes Unavailable; an empty list becomes NoMatch.
        val found = try { remote(code) } catch (_: Exception) { return BarcodeResult.Unavailable }
        return found.firstOrNull()?.let { BarcodeResult.Found(it) } ?: BarcodeResult.NoMatch
    }
}
