/*
 * Adapts catalogProgress into a function object, binding scope and the catalog work state so
 * callers pass only the work.
 */
package art.dinkel.sabai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CatalogProgressFunction(
    private val scope: CoroutineScope,
    private val catalogWorkState: MutableState<QuietWork?>
) : (QuietWork) -> Unit {
    override fun invoke(work: QuietWork) {
        catalogProgress(scope, catalogWorkState, work)
    }
}
