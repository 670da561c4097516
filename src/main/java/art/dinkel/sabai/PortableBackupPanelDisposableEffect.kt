/*
 * Supplies the dispose step for a disposable effect. It detaches the lifecycle observer, passes
 * the job and panel state to clear, and discards any ciphertext waiting to be saved.
 */
package art.dinkel.sabai

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * Holds the same state objects the panel uses, so disposing resets what the panel shows.
 */
class PortableBackupPanelDisposableEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val job: MutableState<Job?>,
    private val pass: MutableState<String>,
    private val repeat: MutableState<String>,
    private val encrypted: MutableState<String?>,
    private val preview: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val exportCipher: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching pairs with the observer's registration, so it does not outlive the effect.
        lifecycle.removeObserver(observer)
        clear(job, pass, repeat, encrypted, preview, busy)
        // exportCipher is not passed to clear, so pending ciphertext is dropped
        // here.
        exportCipher.value = null
    }
}
