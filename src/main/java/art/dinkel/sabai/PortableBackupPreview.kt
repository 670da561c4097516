/*
 * Decrypts backup text with the passphrase off the calling thread and shows the result as a
 * preview. A null text raises an exception through error. It therefore takes the same path as any
 * decryption failure: preview cleared, error message shown. The passphrase is always zeroed and
 * busy cleared.
 */
package art.dinkel.sabai

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun decryptPortableBackupPreview(
    secret: CharArray,
    text: String?,
    preview: MutableState<JSONObject?>,
    encrypted: MutableState<String?>,
    language: String,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val decrypted = withContext(Dispatchers.Default) {
            PortableBackup.decrypt(text ?: error("Unavailable"), secret)
        }
        preview.value = decrypted
        // The ciphertext is dropped only on success, so it stays available after a failed attempt.
        encrypted.value = null
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        preview.value = null
        message.value = PortableBackupCopy.text("error", language)
    } finally {
        // Wipe the passphrase from memory
        secret.fill('\u0000')
        busy.value = false
    }
}
