/*
 * Sends a GET to the reviews endpoint through the given Api and turns the response text into a
 * list of JSON objects.
 */
package art.dinkel.sabai

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadReviews(api: Api): List<JSONObject> =
    JSONArray(api.request("GET", "/api/reviews")).objects()
