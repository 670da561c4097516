/*
 * Encrypts the backup JSON with the passphrase off the calling thread, stores the ciphertext in
 * shared state, and only then opens the save dialog with a suggested file name. Any failure shows
 * a localized error message. The passphrase is always zeroed and busy cleared.
 */
package art.dinkel.sabai

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun exportPortableBackup(
    save: ManagedActivityResultLauncher<String, Uri?>,
    secret: CharArray,
    data: JSONObject,
    exportCipher: MutableState<String?>,
    language: String,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Dispatchers.Default keeps the encryption work off the caller's thread.
        val ciphertext = withContext(Dispatchers.Default) {
            PortableBackup.encrypt(data, secret)
        }
        exportCipher.value = ciphertext
        save.launch("sabai-private-backup.sabai")
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops. Otherwise the generic catch below
        // would swallow it and show an error.
        throw cancelled
    } catch (_: Exception) {
        message.value = PortableBackupCopy.text("error", language)
    } finally {
        // Wipe the passphrase from memory
        secret.fill('\u0000')
        busy.value = false
    }
}
