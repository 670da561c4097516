/*
 * Returns the owner's current snapshot while two effects drive it: one fills a missing snapshot
 * and reports the outcome, the other calls request once for each distinct snapshot.
 */
package art.dinkel.sabai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import java.util.concurrent.CancellationException

/** Loads the catalogue snapshot into [owner] when missing and requests it again for each new snapshot. */
@Composable
fun catalogSourceShell(
  owner: CatalogIndexModel,
  load: suspend () -> CatalogSnapshot,
  onLoaded: () -> Unit = {},
  onFailure: () -> Unit = {}
): CatalogSnapshot? {
  val snapshot = owner.snapshot
  LaunchedEffect(owner) {
    try {
      if (owner.snapshot == null) owner.publishSnapshot(load())
      onLoaded()
    } catch (cancellation: CancellationException) {
      // Cancellation is rethrown so that leaving composition or switching owner is not reported
      // through onFailure.
      throw cancellation
    } catch (_: Exception) {
      onFailure()
    }
  }
  snapshot?.let {
    val key = CatalogSourceKey(it.products, it.fetchedAt)
    LaunchedEffect(key) { owner.request(it.products, it.fetchedAt) }
  }
  return snapshot
}
