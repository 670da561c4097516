package art.dinkel.sabai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

// Polls the vault and publishes its snapshot whenever its content changes.
internal suspend fun CoroutineScope.watchVaultSnapshot(
    repository: VaultRepository,
    data: MutableState<JSONObject>,
) {
    while (isActive) {
        val snapshot = repository.snapshot()
        // JSONObject has no content equality, so serialized text is compared; unchanged snapshots
        // are not republished.
        if (snapshot.toString() != data.value.toString()) {
            data.value = snapshot
        }
        // Polls every 500 ms until the scope is cancelled.
        delay(500)
    }
}
