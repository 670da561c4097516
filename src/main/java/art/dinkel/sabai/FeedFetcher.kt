/*
 * Fetches reviews via GET /api/reviews and parses the response as a JSON array.
 */
package art.dinkel.sabai

import org.json.JSONArray
import org.json.JSONObject

internal class FeedFetcher(private val api: Api) {
    suspend fun fetch(): List<JSONObject> = JSONArray(api.request("GET", "/api/reviews")).objects()
}
