/*
 * Provides JSON read helpers and Compose Savers that seal saved UI state with Vault and open it
 * again on restore. Each saver creates its Vault once inside remember, using the current context.
 * Any exception while sealing or opening becomes null, and Compose skips saving a null result.
 */
package art.dinkel.sabai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.platform.LocalContext
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> {
    // Non-object entries make optJSONObject return null and are dropped, so the list can be
    // shorter than length().
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

fun JSONObject.text(key: String, fallback: String = "Nicht verifiziert – Verpackung prüfen"): String {
    // A missing key gives an empty string, which is blank, so the fallback applies; the literal
    // text "null" is also treated as absent.
    return optString(key).takeUnless { it.isBlank() || it == "null" } ?: fallback
}

@Composable
fun jsonStateSaver(): Saver<JSONObject?, String> {
    val context = LocalContext.current
    return remember {
        val vault = Vault(context)
        Saver(
            save = { state ->
                runCatching { vault.sealState(state?.toString().orEmpty()) }.getOrNull()
            },
            restore = { value ->
                runCatching {
                    // A null state is saved as an empty string, so blank opened text restores as
                    // null instead of failing to parse.
                    vault.openState(value).takeIf(String::isNotBlank)?.let(::JSONObject)
                }.getOrNull()
            }
        )
    }
}

@Composable
@Suppress("UNCHECKED_CAST")
fun <T : Any> privateStateSaver(): Saver<T, String> {
    val context = LocalContext.current
    return remember {
        val vault = Vault(context)
        // Restore reads the "value" key back with an unchecked cast, so a type mismatch is not
        // caught here.
        Saver(
            // The value is wrapped in a JSON object before sealing.
            save = { value ->
                runCatching {
                    vault.sealState(JSONObject().put("value", value).toString())
                }.getOrNull()
            },
            restore = { value ->
                runCatching { JSONObject(vault.openState(value))["value"] as T }.getOrNull()
            },
        )
    }
}

@Composable
fun barcodeAssignmentSaver(): Saver<BarcodeAssignment, String> {
    val context = LocalContext.current
    return remember {
        val vault = Vault(context)
        // The BarcodeAssignment checkpoint string is sealed, and restore rebuilds the assignment
        // from the opened text.
        Saver(
            save = { runCatching { vault.sealState(it.checkpoint()) }.getOrNull() },
            restore = { runCatching { BarcodeAssignment.restore(vault.openState(it)) }.getOrNull() },
        )
    }
}
