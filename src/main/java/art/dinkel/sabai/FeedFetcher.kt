package art.dinkel.sabai

import org.json.JSONArray
import org.json.JSONObject

internal class FeedFetcher(private val api: Api) {
    /**
     * JSONArray throws JSONException if the response body is not a JSON array.
     */
    suspend fun fetch(): List<JSONObject> = objects(JSONArray(api.request("GET", "/api/reviews")))
}
