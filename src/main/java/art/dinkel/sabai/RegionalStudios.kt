/*
 * Fills the studio lists in shared Compose state, either from the regional catalog or from a
 * search around coordinates. refreshRegional keeps its running job in regionalJob and a counter in
 * regionalGeneration, so that only the latest call writes results and clears the loading flags.
 * loadNearbyStudios is a suspend call without such checks: it writes its results when the request
 * succeeds and lets any error reach its caller.
 */
package art.dinkel.sabai

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Takes the language first, the reverse of StudioSearchCopy.text's argument order.
 */
internal fun studiosCopy(language: String, key: String): String =
    StudioSearchCopy.text(key, language)

internal fun refreshRegional(
    scope: CoroutineScope,
    regionalGeneration: MutableIntState,
    regionalJob: MutableState<Job?>,
    regionalLoading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    stage: MutableState<String>,
    researchedSource: (() -> List<JSONObject>)?,
    regionalRequest: (suspend () -> String)?,
    researched: MutableState<List<JSONObject>>,
    places: MutableState<List<JSONObject>>,
    regionalCatalog: MutableState<Boolean>,
    area: MutableState<String>,
    requestedArea: MutableState<String>,
    loadedArea: MutableState<String>,
    selected: MutableState<JSONObject?>,
    context: Context,
    initial: Boolean = false
) {
    // Bumping the generation before launching lets every later write check whether this refresh is
    // still the newest one.
    regionalGeneration.intValue = regionalGeneration.intValue + 1
    val generation = regionalGeneration.intValue
    // The old job is cancelled after the counter has moved on, so its finally block sees a stale
    // generation and leaves the flags alone.
    regionalJob.value?.cancel()
    regionalLoading.value = true
    // An initial refresh doesn't set busy and reports "initial" rather than "loading".
    busy.value = !initial
    status.value = if (initial) "initial" else "loading"
    stage.value = "studios"
    regionalJob.value = scope.launch {
        // Results of a superseded refresh are dropped.
        try {
            val newPlaces = withContext(Dispatchers.IO) {
                regionalStudioRows(regionalRequest)
            }
            // A cancelled job stops here, before it writes any state.
            ensureActive()
            // A newer refresh may have started during the request. Its results win, and this one's
            // are dropped.
            if (generation == regionalGeneration.intValue) {
                researched.value = newPlaces
                places.value = newPlaces
                regionalCatalog.value = true
                // A regional refresh always sets this fixed area name, and the requested and
                // loaded areas follow it.
                area.value = "Hua Hin"
                requestedArea.value = area.value
                loadedArea.value = area.value
                selected.value = null
                status.value = "scope"
                // Rows are written to storage only when no researchedSource is given.
                if (researchedSource == null) {
                    withContext(Dispatchers.IO) {
                        ResearchedStudios.writeCache(context, newPlaces)
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a superseded job isn't reported as "failed".
            throw cancelled
        } catch (_: Exception) {
            // CancellationException is caught first, and on the JVM the kotlinx cancellation
            // exception is this java.util.concurrent class, so cancellation never lands in this
            // branch.
            if (generation == regionalGeneration.intValue) status.value = "failed"
        } finally {
            // Only the newest job clears the flags, so an older one finishing late can't end a
            // newer one's loading state.
            if (generation == regionalGeneration.intValue) {
                busy.value = false
                regionalLoading.value = false
            }
        }
    }
}

internal suspend fun loadNearbyStudios(
    stage: MutableState<String>,
    request: suspend (String) -> String,
    places: MutableState<List<JSONObject>>,
    regionalCatalog: MutableState<Boolean>,
    area: MutableState<String>,
    loadedArea: MutableState<String>,
    status: MutableState<String>,
    latitude: Double,
    longitude: Double
) {
    stage.value = "studios"
    val newPlaces = withContext(Dispatchers.IO) {
        // The coordinates go into the query through Kotlin's Double formatting, which always uses
        // a dot, as in lat=12.5&lon=99.9.
        val response = request("/api/studios?lat=$latitude&lon=$longitude")
        // A failure in the request or in parsing propagates before any state other than stage has
        // been written.
        ResearchedStudios.osmResults(
            response,
            latitude,
            longitude
        )
    }
    places.value = newPlaces
    // Results from a location request mark the list as non-regional. The area itself is left
    // unchanged.
    regionalCatalog.value = false
    loadedArea.value = area.value
    status.value = "scope"
}
