/*
 * Posts a community review, saves the server's reply into the local data's published list through
 * persist, and then refreshes the feed. The publish state is cleared, the feed refetched and the
 * success message shown only when that save reports success.
 */
package art.dinkel.sabai

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun publishReview(api: Api, payload: JSONObject, repository: VaultRepository, haptic: HapticFeedback, data: MutableState<JSONObject>, revision: MutableIntState, language: MutableState<String>, message: MutableState<String>, publish: MutableState<JSONObject?>, reviews: MutableState<List<JSONObject>>) {
    val review = withContext(Dispatchers.IO) {
        JSONObject(api.request("POST", "/api/community", payload))
    }
    val saved = persist(repository, haptic, data, revision, language, message) {
        // The new review goes first, and any earlier entry with the same id is dropped: [A id 1, B
        // id 2] plus a review with id 2 gives [review, A].
        it.put("published", JSONArray(listOf(review) + (it.optJSONArray("published")?.objects() ?: emptyList()).filter { previous ->
            previous.optString("id") != review.optString("id")
        }))
    }
    if (!saved) {
        message.value = SabaiCopy.text("publishedLocalFailed", language.value)
        return
    }
    publish.value = null
    reviews.value = withContext(Dispatchers.IO) { FeedFetcher(api).fetch() }
    message.value = SabaiCopy.text("published", language.value)
}
