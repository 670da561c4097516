/*
 * Shows one review as a card with its name, a star rating, the pseudonym and one button, labelled
 * withdraw for the user's own review and report for any other. Pressing the button builds a
 * suspend block and passes it, with the caller's shared state holders, to runJob. The block calls
 * withdrawOrReportReview on the IO dispatcher. For the user's own review it also removes that
 * review from the persisted "published" list. It then reloads the reviews and sets a status
 * message.
 */
package art.dinkel.sabai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every state holder comes from the caller, so writes made here show up wherever the caller reads
 * them.
 */
internal class ReviewCardContent(
    private val review: JSONObject,
    private val privacy: MutableState<Boolean>,
    private val community: MutableState<Boolean>,
    private val visit: MutableState<JSONObject?>,
    private val product: MutableState<JSONObject?>,
    private val scan: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val scope: CoroutineScope,
    private val repository: VaultRepository,
    private val haptic: HapticFeedback,
    private val api: Api,
    private val data: MutableState<JSONObject>,
    private val revision: MutableIntState,
    private val language: MutableState<String>,
    private val message: MutableState<String>,
    private val reviews: MutableState<List<JSONObject>>,
    private val busy: MutableState<Boolean>,
    private val operation: MutableState<QuietWork?>,
    private val operationOwner: MutableState<String>,
) {
@Composable
fun ColumnScope.Content() {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(review.optString("name"), fontWeight = FontWeight.Bold)
        // The rating is clamped to 0..5, so a rating of 7 shows five stars, and -1 or a missing
        // rating shows none.
        Text("★".repeat(review.optInt("rating").coerceIn(0, 5)) + " · " + review.optString("pseudonym"))
        TextButton({
            // The block is only defined here; it runs when runJob invokes it.
            val work: suspend () -> Unit = work@{
                withContext(Dispatchers.IO) { withdrawOrReportReview(review, api) }
                // "mine" may arrive as a boolean or as 1
                if (review.optBoolean("mine") || review.optInt("mine") == 1) {
                    val saved = persist(repository, haptic, data, revision, language, message) {
                        // Rebuilds "published" without any entry whose id equals this review's id;
                        // a missing array becomes an empty one.
                        it.put("published", JSONArray(it.optJSONArray("published")?.objects().orEmpty()
                            .filterNot { item -> item.optString("id") == review.optString("id") }))
                    }
                    // If saving fails, the block stops here, so the reviews are not reloaded and
                    // "updated" is not shown.
                    if (!saved) {
                        message.value = SabaiCopy.text("withdrawFailed", language.value)
                        return@work
                    }
                }
                // The reload runs after the remote call and any local removal, so the list
                // reflects both.
                reviews.value = withContext(Dispatchers.IO) { loadReviews(api) }
                message.value = SabaiCopy.text("updated", language.value)
            }
            runJob(scope, busy, operation, privacy, community, visit, product, scan,
                tab, operationOwner, language, message, block = work)
        }) {
            Text(SabaiCopy.text(if (review.optBoolean("mine") || review.optInt("mine") == 1)
                "withdraw" else "report", language.value))
        }
    }
}
}
