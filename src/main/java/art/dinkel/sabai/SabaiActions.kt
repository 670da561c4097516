/*
 * Holds the shared actions that the screens call to change Compose state holders passed in by the
 * caller, together with one small read or write helper per holder. persist sends a change through
 * the repository and, on success, replaces the data snapshot, raises the revision and confirms
 * with a message and a haptic pulse. runJob keeps one background job at a time behind the busy
 * flag and tags it with the screen that started it. loadFeed moves the review feed through a chain
 * of status keys. Localized messages always use the language value read at the moment of writing.
 */
package art.dinkel.sabai

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each helper reads or writes one holder's value; the private writers can only be called from this
 * file, while the internal ones are visible to the whole module.
 */
internal fun readLanguage(state: MutableState<String>): String = state.value
private fun readRepository(state: MutableState<VaultRepository>): VaultRepository = state.value
internal fun readData(state: MutableState<JSONObject>): JSONObject = state.value
private fun writeData(state: MutableState<JSONObject>, value: JSONObject) { state.value = value }
/**
 * The int helpers go through intValue, which reads and writes a MutableIntState without boxing the
 * number.
 */
internal fun readRevision(state: MutableIntState): Int = state.intValue
private fun writeRevision(state: MutableIntState, value: Int) { state.intValue = value }
internal fun readTab(state: MutableIntState): Int = state.intValue
internal fun readProduct(state: MutableState<JSONObject?>): JSONObject? = state.value
internal fun readVisit(state: MutableState<JSONObject?>): JSONObject? = state.value
internal fun readCommunity(state: MutableState<Boolean>): Boolean = state.value
internal fun writeCommunity(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readScan(state: MutableState<Boolean>): Boolean = state.value
internal fun writeScan(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readPrivacy(state: MutableState<Boolean>): Boolean = state.value
internal fun writePrivacy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMessage(state: MutableState<String>): String = state.value
private fun writeMessage(state: MutableState<String>, value: String) { state.value = value }
internal fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readUri(state: MutableState<Uri?>): Uri? = state.value
internal fun readPublish(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun writePublish(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readReviews(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun writeReviews(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
internal fun readFeedStatus(state: MutableState<String>): String = state.value
private fun writeFeedStatus(state: MutableState<String>, value: String) { state.value = value }

/**
 * Rules.publicReviewResult yields a Result: on success the built review is stored in publish, and
 * on failure only a localized "reviewInvalid" message is written while publish keeps its previous
 * value.
 */
internal fun queueReview(
    publish: MutableState<JSONObject?>,
    language: MutableState<String>,
    message: MutableState<String>,
    kind: String,
    id: String,
    name: String,
    rating: Int,
) = Rules.publicReviewResult(kind, id, name, rating).fold(
    onSuccess = { writePublish(publish, it) },
    onFailure = { writeMessage(message, SabaiCopy.text("reviewInvalid", readLanguage(language))) },
)

/**
 * next receives the object to change inside repository.commit. On success the committed object
 * replaces data, the revision goes up by one (4 becomes 5), "savedDevice" is shown and a
 * long-press haptic fires. On failure only "saveFailed" is written. The function returns commit's
 * result, which callers such as the visit editor test before closing.
 */
internal fun persist(
    repository: VaultRepository,
    feedback: HapticFeedback,
    data: MutableState<JSONObject>,
    revision: MutableIntState,
    language: MutableState<String>,
    message: MutableState<String>,
    next: (JSONObject) -> Unit,
) = repository.commit(
    next = next,
    onSuccess = {
        writeData(data, it)
        writeRevision(revision, readRevision(revision) + 1)
        writeMessage(message, SabaiCopy.text("savedDevice", readLanguage(language)))
        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    },
    onFailure = { writeMessage(message, SabaiCopy.text("saveFailed", readLanguage(language))) },
)

/**
 * The running job's progress object, shown by QuietProgress; runJob clears it to null when the job
 * ends.
 */
internal fun readOperation(state: MutableState<QuietWork?>): QuietWork? = state.value
private fun writeOperation(state: MutableState<QuietWork?>, value: QuietWork?) { state.value = value }
/**
 * Names the screen that owns the running job, so only that screen draws its progress.
 */
internal fun readStatusTag(state: MutableState<String>): String = state.value
private fun writeStatusTag(state: MutableState<String>, value: String) { state.value = value }

internal fun runJob(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    operation: MutableState<QuietWork?>,
    privacy: MutableState<Boolean>,
    community: MutableState<Boolean>,
    visit: MutableState<JSONObject?>,
    product: MutableState<JSONObject?>,
    scan: MutableState<Boolean>,
    tab: MutableIntState,
    statusTag: MutableState<String>,
    language: MutableState<String>,
    message: MutableState<String>,
    name: String = "community",
    block: suspend () -> Unit,
) {
    // A second call while a job is still running is dropped, not queued, so only one job runs at a
    // time and its block never runs.
    if (readBusy(busy)) return
    // Busy is set on the calling thread before the coroutine is launched, so a second call in the
    // same frame already sees it and returns.
    writeBusy(busy, true)
    // The progress object is labelled with name, which is "community" unless the caller passes
    // another.
    writeOperation(operation, QuietWork(name))
    // Tag the job with the screen that started it.
    writeStatusTag(
        statusTag,
        when {
            // First match wins: an open privacy screen outranks community, visit, product and
            // scan, and with none open the tag falls back to the tab, e.g. tab 2 gives "tab2".
            readPrivacy(privacy) -> "privacy"
            readCommunity(community) -> "community"
            // Visit and product count as open whenever their JSONObject is non-null.
            readVisit(visit) != null -> "visit"
            readProduct(product) != null -> "product"
            readScan(scan) -> "scan"
            else -> "tab${readTab(tab)}"
        },
    )
    // The block runs in a new coroutine on the caller's scope, so runJob returns at once and busy
    // stays true until the finally below.
    scope.launch {
        try {
            block()
        } catch (throwable: CancellationException) {
            // Rethrown so cancelling the scope stops the job instead of being shown as a source
            // failure.
            throw throwable
        } catch (_: Exception) {
            // Any other exception is reduced to one localized "sourceFailed" message and is not
            // rethrown.
            writeMessage(message, SabaiCopy.text("sourceFailed", readLanguage(language)))
        } finally {
            // Runs on success, failure and cancellation alike; without it busy would stay true and
            // every later runJob call would be ignored.
            writeBusy(busy, false)
            // The tag in statusTag is left in place; only busy and the progress object are reset.
            writeOperation(operation, null)
        }
    }
}

/**
 * Fetches the public review feed and moves feedStatus from "feedLoading" to "feedReady",
 * "feedEmpty" or "feedFailed"; the screen passes these keys straight to sabaiText as copy keys.
 */
internal fun loadFeed(
    scope: CoroutineScope,
    feedStatus: MutableState<String>,
    api: Api,
    reviews: MutableState<List<JSONObject>>,
) {
    scope.launch {
        // This is written first inside the coroutine, and the community screen disables its load
        // button while this key is shown.
        writeFeedStatus(feedStatus, "feedLoading")
        try {
            // The feed is loaded on the IO dispatcher; the state writes after it return to the
            // scope's own dispatcher.
            val feed = withContext(Dispatchers.IO) {
                FeedFetcher(api).fetch()
            }
            // The list is replaced as a whole, not merged with earlier reviews.
            writeReviews(reviews, feed)
            // The check reads the list that was just written, so a fetch that returns zero reviews
            // ends as "feedEmpty" rather than "feedReady".
            writeFeedStatus(feedStatus, if (readReviews(reviews).isEmpty()) "feedEmpty" else "feedReady")
        } catch (_: Exception) {
            // On failure the earlier reviews stay in place and only the status changes.
            writeFeedStatus(feedStatus, "feedFailed")
        }
    }
}

/**
 * The catalog's work progress, which the products tab draws above its search.
 */
internal fun readCatalogWork(state: MutableState<QuietWork?>): QuietWork? = state.value
private fun writeCatalogWork(state: MutableState<QuietWork?>, value: QuietWork?) { state.value = value }
/**
 * The write is posted through scope.launch, so it happens on the scope's dispatcher instead of on
 * the calling thread.
 */
internal fun catalogProgress(
    scope: CoroutineScope,
    catalogWork: MutableState<QuietWork?>,
    work: QuietWork,
) {
    scope.launch { writeCatalogWork(catalogWork, work) }
}
