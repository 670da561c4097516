/*
 * Lists journal entries as tiles, each with a studio title and a short description, and passes the
 * tapped entry to open. Plans are first turned into a visit snapshot.
 */
package art.dinkel.sabai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Recent visits and studio plans as tiles. A visit opens itself; a plan, told apart by its
 * intention, opens a new visit for its studio.
 */
@Composable
fun VisitSessionPanel(entries: List<JSONObject>, open: (JSONObject) -> Unit) {
    val language = LocalProductLanguage.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (entries.isEmpty()) Text(DecisionListsCopy.text("empty", language))
        entries.forEach { entry ->
            val plan = entry.has("intention")
            // The title falls back from studioName to name and then to the unknown-studio label.
            val title = entry.optString("studioName").ifBlank { entry.optString("name").ifBlank { DecisionListsCopy.text("unknownStudio", language) } }
            // A plan shows its translated intention. A visit joins date and type and skips blanks,
            // so the result is "2024-03-05 · Thai", or just the date when type is blank.
            val description = if (plan) DecisionListsCopy.text(entry.optString("intention"), language) else listOf(entry.optString("date"), entry.optString("type")).filter { it.isNotBlank() }.joinToString(" · ")
            Tile(title, description, MaterialTheme.colorScheme.surface) { open(if (plan) PrivateStudioPlans.visitSnapshot(entry) else entry) }
        }
    }
}
