/*
 * Wraps a scope and the catalog work state as a plain callback, so each QuietWork update is
 * forwarded to catalogProgress.
 */
package art.dinkel.sabai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CatalogProgressListener(
    private val scope: CoroutineScope,
    private val catalogWork: MutableState<QuietWork?>,
) : (QuietWork) -> Unit {
    override fun invoke(work: QuietWork) = catalogProgress(scope, catalogWork, work)
}
