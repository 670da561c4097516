/*
 * Keeps the catalog fresh in a loop and shows refresh progress and failed refreshes in Compose
 * state.
 */
package art.dinkel.sabai

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Checks once a minute whether the catalog is stale and refreshes it if so.
internal suspend fun CoroutineScope.refreshCatalogPeriodically(
    searchIndexOwner: CatalogIndexModel,
    catalogRefreshing: MutableState<Boolean>,
    catalogRepository: CatalogRepository,
    catalogOffline: MutableState<Boolean>,
    catalogWork: MutableState<QuietWork?>,
) {
    while (isActive) {
        // Ends the loop for good, without waiting, once the model holds no snapshot.
        val active = searchIndexOwner.snapshot ?: return
        if (!CatalogRules.stale(active.fetchedAt, System.currentTimeMillis())) {
            delay(60_000)
            continue
        }
        catalogRefreshing.value = true
        try {
            // The refresh runs on the IO dispatcher, and only a successful result is published.
            val refreshed = withContext(Dispatchers.IO) { catalogRepository.refresh(active) }
            searchIndexOwner.publishSnapshot(refreshed)
            catalogOffline.value = false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            catalogOffline.value = true
        } finally {
            // Runs after success, failure or cancellation, so the refreshing flag and the work
            // state are always reset.
            catalogRefreshing.value = false
            catalogWork.value = null
        }
        delay(60_000)
    }
}
