/*
 * Shows a banner with a stop button while the vault snapshot holds an active visit detection
 * session. The vault is loaded once, on the IO dispatcher, when the composable enters composition.
 * The watched snapshot then feeds the data state, and that state decides whether the banner
 * appears. The stop button hands the work to VisitSessionController, and the banner goes away only
 * once the watched snapshot stops reporting the session as active.
 */
package art.dinkel.sabai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * While the vault's visit detection session is active, says so and offers its stop; shows nothing
 * otherwise, and nothing while the vault cannot be opened.
 */
@Composable
fun ActiveSessionStop() {
    val context = LocalContext.current
    val language = LocalProductLanguage.current
    // Starts empty, so the banner stays hidden until the first snapshot arrives, and for good if
    // the vault fails to open.
    val data = remember { mutableStateOf(JSONObject()) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            val vault = VaultRepository.load(context)
            // Watched, so a session started or stopped elsewhere shows here too.
            if (vault.failure == null) watchVaultSnapshot(vault, data)
        }
    }
    // A missing session object, a missing status or any status other than active hides the banner.
    val active = data.value.optJSONObject("visitDetectionSession")?.optString("status") == "active"
    if (active) Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.secondaryContainer) {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(SabaiCopy.text("session", language), Modifier.weight(1f))
            TextButton({ VisitSessionController.stopBeforeLocalDataChange(context) }) { Text(VisitSessionCopy.forLanguage(language).stop) }
        }
    }
}
