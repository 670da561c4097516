/*
 * Effect cleanup for effects that have nothing to release on dispose.
 */
package art.dinkel.sabai

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposer : DisposableEffectResult {
    override fun dispose() {
    }
}
