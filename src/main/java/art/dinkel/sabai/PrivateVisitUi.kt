/*
 * Renders an editable panel for one private-visit record, which is held as a JSONObject. The panel
 * shows the record's date, one chip row per answer field, a quality comparison against other
 * records, and hide and remove buttons. Chip taps never change the passed draft: they send a
 * changed copy through change, so the caller must pass the new draft back before any selection
 * moves. Removal takes two steps. The remove button only opens a confirmation dialog, and only
 * that dialog's confirm button calls delete.
 */
package art.dinkel.sabai

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun PrivateVisitPanel(draft: JSONObject, change: (JSONObject) -> Unit, hide: () -> Unit, delete: () -> Unit, list: List<JSONObject> = emptyList()) {
    val lang = LocalProductLanguage.current
    // Every label and non-numeric chip text is looked up by key in the current product language.
    fun t(key: String) = PrivateVisitCopy.text(key, lang)
    // Held with remember so an open dialog survives recomposition.
    var confirm by remember { mutableStateOf(false) }
    // Chips for keys in PrivateVisit.options take their selection from visit, while other keys fall
    // back to draft, where a blank value selects the unknown chip.
    val visit = PrivateVisit.read(draft)
    // Four fields use a shorter copy key for their section label, for example regularQuality uses
    // "quality". A chip tap copies draft through JSONObject(draft.toString()), puts the option and
    // sends the copy to change. For regularQuality, "3" is stored as int 3, and "unknown" fails
    // toIntOrNull and becomes JSONObject.NULL. For decision, "unknown" is stored as "", which the
    // blank fallback shows as unknown again.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t("title"), style = MaterialTheme.typography.titleMedium); Text(t("info")); Text(draft.optString("date"))
        // Keys with an options map are read from the normalized visit; regularQuality is stored as an int or null
        listOf("clothing", "adultOffer", "offerReaction", "boundaryResponse", "regularQuality", "decision").forEach { k -> Text(t(when(k){"regularQuality"->"quality";"offerReaction"->"reaction";"adultOffer"->"offer";"boundaryResponse"->"boundary";else->k})); val options = if (k == "offerReaction") PrivateVisit.options.getValue("offerReaction") else if (k == "boundaryResponse") PrivateVisit.options.getValue("boundaryResponse") else if (k == "regularQuality") listOf("unknown", "1", "2", "3", "4", "5") else if (k == "adultOffer") listOf("unknown", "no", "offered") else if (k == "clothing") PrivateVisit.options.getValue("clothing") else listOf("unknown", "avoid", "regular", "return"); val cur = if (k == "regularQuality") if (visit.isNull(k)) "unknown" else visit.optInt(k).toString() else if (PrivateVisit.options.containsKey(k)) visit.optString(k) else draft.optString(k).ifBlank { "unknown" }; Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { options.forEach { option -> FilterChip(cur == option, { change(JSONObject(draft.toString()).put(k, if (k == "regularQuality") option.toIntOrNull() ?: JSONObject.NULL else if (k == "decision" && option == "unknown") "" else option)) }, { Text(if (option.toIntOrNull() != null) option else t(option)) }) } }
        }
        // list defaults to empty and is used only by this comparison.
        OrdinaryQualityComparison(draft, list)
        TextButton(hide) { Text(t("hide")) }
        TextButton({ confirm = true }) { Text(t("remove")) }
    }
    // Both dialog buttons and dismissal clear confirm, and confirm is cleared before delete runs.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton({ confirm = false; delete() }) { Text(t("remove")) } },
            dismissButton = { TextButton({ confirm = false }) { Text(t("cancel")) } },
            title = { Text(t("remove")) },
            text = { Text(t("deleteInfo")) }
        )
    }
}
