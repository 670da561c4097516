/*
 * Compose effect cleanup that clears camera files on dispose, but only when the activity is
 * finishing.
 */
package art.dinkel.sabai

import androidx.compose.runtime.DisposableEffectResult

internal class CameraFilesDisposer(
    private val activity: MainActivity,
    private val cameraFiles: CameraFiles
) : DisposableEffectResult {
    override fun dispose() {
        if (activity.isFinishing) cameraFiles.clear()
    }
}
