/*
 * Passes an imported backup to the merge callback and then resets panel state. On success the
 * preview and both passphrase fields are cleared and a done message shown. On failure only the
 * preview is dropped. Busy is cleared either way.
 */
package art.dinkel.sabai

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun mergePortableBackupImport(
    onMerge: suspend (JSONObject) -> Unit,
    imported: JSONObject,
    preview: MutableState<JSONObject?>,
    pass: MutableState<String>,
    repeat: MutableState<String>,
    language: String,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        onMerge(imported)
        // This state is reset only after onMerge returns normally.
        preview.value = null
        pass.value = ""
        repeat.value = ""
        message.value = PortableBackupCopy.text("done", language)
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation is not reported as an error.
        throw cancelled
    } catch (_: Exception) {
        preview.value = null
        message.value = PortableBackupCopy.text("error", language)
    } finally {
        busy.value = false
    }
}
