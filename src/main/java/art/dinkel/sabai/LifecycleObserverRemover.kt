/*
 * Compose effect cleanup that removes the observer from the activity lifecycle, so it stops
 * getting events once the effect ends.
 */
package art.dinkel.sabai

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverRemover(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
