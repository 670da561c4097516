/*
 * Writes an encrypted backup to a document the user picked, or reads one from it, with the file
 * work on the IO dispatcher. Both functions report failure through message, always clear busy, and
 * rethrow cancellation so that a cancelled coroutine still stops.
 */
package art.dinkel.sabai

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveBackup(
    context: Context,
    uri: Uri,
    cipher: String,
    language: String,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            // A null stream from the resolver is turned into an error, so it reaches the same
            // error message as a failed write.
            context.contentResolver.openOutputStream(uri)?.use { it.write(cipher.toByteArray(Charsets.UTF_8)) }
                ?: error("Unavailable")
        }
        message.value = PortableBackupCopy.text("done", language)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        message.value = PortableBackupCopy.text("error", language)
    } finally {
        busy.value = false
    }
}

// The opened file's text goes into encrypted, which the panel later hands to the decrypt step.
internal suspend fun openBackup(
    context: Context,
    uri: Uri,
    encrypted: MutableState<String?>,
    language: String,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // On success nothing is written to message; on failure encrypted keeps its old value.
        encrypted.value = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) }
                ?: error("Unavailable")
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        message.value = PortableBackupCopy.text("error", language)
    } finally {
        busy.value = false
    }
}
