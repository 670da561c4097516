/*
 * Shows a product's public detail, falling back to other content when none can be loaded. A
 * coroutine effect reads the stored copy, then asks the source to refresh it. Each step replaces
 * the whole screen state. A retry counter restarts that effect on demand.
 */
package art.dinkel.sabai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

import java.util.concurrent.CancellationException

import kotlinx.coroutines.ensureActive

import org.json.JSONObject

@Composable
fun PublicProductDescription(
    p: JSONObject,
    source: PublicDetailSource?,
    fallback: @Composable () -> Unit
) {
    val owner = DetailOwner.from(p)
    // Without an owner or a source, only the fallback is shown and no loading starts.
    if (owner == null || source == null) return fallback()
    // Keying on owner and source drops the remembered state and retry count when either changes,
    // so one product's detail never shows under another.
    key(owner, source) {
        var state by remember { mutableStateOf(DetailScreenState()) }
        var retry by remember { mutableIntStateOf(0) }
        LaunchedEffect(owner, source, retry) {
            // Show the stored copy first, then try to refresh it.
            val detail = state.detail ?: source.local(owner)
            // Stop if cancelled during the local read, so a stale result is not written into
            // state.
            coroutineContext.ensureActive()
            state = DetailScreenState(detail)
            try {
                val refreshed = source.refresh(owner)
                coroutineContext.ensureActive()
                // A null refresh keeps the local copy but still sets refreshed, which hides the
                // cached note.
                state = DetailScreenState(refreshed ?: detail, loading = false, refreshed = true)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any other failure keeps the detail already read and marks it failed.
                state = DetailScreenState(detail, loading = false, failed = true)
            }
        }
        val language = LocalProductLanguage.current
        val detail = state.detail
        if (detail == null) {
            fallback()
        } else {
            val view = detail.display(language)
            Text(text = PublicDetailCopy.text("merchant", language), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(text = view.value)
            if (view.pending) Text(text = ProductLanguage.text("pending", language), style = MaterialTheme.typography.bodySmall)
            Text(text = PublicDetailCopy.text("source", language), style = MaterialTheme.typography.bodySmall)
            Text(text = "${PublicDetailCopy.text("at", language)} · ${detail.retrievedAt}", style = MaterialTheme.typography.bodySmall)
            Text(text = "${PublicDetailCopy.text("original", language)} · ${detail.language.uppercase()}", style = MaterialTheme.typography.bodySmall)
            // The cached note stays until a refresh finishes without throwing.
            if (!state.refreshed) Text(text = PublicDetailCopy.text("cached", language), style = MaterialTheme.typography.bodySmall)
        }
        if (state.loading) {
            Text(text = PublicDetailCopy.text("loading", language), style = MaterialTheme.typography.bodySmall)
        } else {
            // With no detail and no failure this shows "missing" and a retry button. A failure
            // shows "error" and retry. A successful load shows only refresh.
            if (state.failed || detail == null) {
                Text(text = PublicDetailCopy.text(if (state.failed) "error" else "missing", language), style = MaterialTheme.typography.bodySmall)
            }
            // Incrementing retry changes an effect key and restarts it. Because state.detail is
            // already set, the restarted effect skips the local read.
            TextButton(onClick = { retry++ }) {
                Text(text = PublicDetailCopy.text(if (state.failed || detail == null) "retry" else "refresh", language))
            }
        }
    }
}
