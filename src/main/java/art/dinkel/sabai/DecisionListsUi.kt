/*
 * Renders Compose screens for a user's saved products, studio plans and visits, all passed in as
 * JSONObject lists and read through optString with fallbacks. DecisionListsUi filters products and
 * plans by one status chip kept in remembered state. StudioPlanPicker and ManualStudioPlan let the
 * user attach an intention to a single studio. No function here stores anything: saves and
 * removals go out through onSavePlan(studio, intention) or onRemovePlan(studioId), and busy
 * disables those buttons while the caller works.
 */
package art.dinkel.sabai

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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

/**
 * Shows one chip per entry in PrivateStudioPlans.intentions and highlights the one equal to
 * selected. Tapping any chip, including the highlighted one, calls onSavePlan with that intention,
 * so the caller receives repeat saves.
 */
@Composable
private fun PlanIntentButtons(studio: JSONObject, selected: String?, onSavePlan: (JSONObject, String) -> Unit, language: String, busy: Boolean) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        PrivateStudioPlans.intentions.forEach { intent ->
            FilterChip(selected == intent, { onSavePlan(studio, intent) }, { Text(DecisionListsCopy.text(intent, language)) }, enabled = !busy)
        }
    }
}

@Composable fun StudioPlanPicker(studio: JSONObject, plans: List<JSONObject>, onSavePlan: (JSONObject, String) -> Unit, language: String = LocalProductLanguage.current, busy: Boolean = false) {
    // The id comes from "studioId", falling back to "id". When it is blank the whole card is
    // skipped. Only the first plan with a matching studioId counts as the saved one.
    val id = studio.optString("studioId").ifBlank { studio.optString("id") }; val saved = plans.firstOrNull { it.optString("studioId") == id }
    if (id.isNotBlank()) Card(modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The default passed to optString applies only when "name" is absent. A present but empty
        // name renders as blank text.
        Text(studio.optString("studioName").ifBlank { studio.optString("name", DecisionListsCopy.text("unknownStudio", language)) }, style = MaterialTheme.typography.titleMedium)
        studio.optString("address").takeIf { it.isNotBlank() }?.let { Text(it) }
        Text(studio.optString("sourceLabel").ifBlank { studio.optString("source").ifBlank { DecisionListsCopy.text("unknownSource", language) } }, style = MaterialTheme.typography.bodySmall)
        Text(DecisionListsCopy.text("intro", language))
        // Re-saves the stored intention, or "try" when no plan exists yet. A saved plan without an
        // "intention" key sends an empty string, not "try".
        Button({ onSavePlan(studio, saved?.optString("intention") ?: "try") }, enabled = !busy) { Text(DecisionListsCopy.text("remember", language)) }
        PlanIntentButtons(studio, saved?.optString("intention"), onSavePlan, language, busy)
    } }
}

@Composable fun ManualStudioPlan(plans: List<JSONObject>, onSavePlan: (JSONObject, String) -> Unit, language: String = LocalProductLanguage.current, busy: Boolean = false) {
    var input by remember { mutableStateOf("") }; var manual by remember { mutableStateOf<JSONObject?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each edit strips ISO control characters, caps the text at 120 characters and clears
        // manual. The picker below then disappears until Choose is pressed again.
        OutlinedTextField(input, { input = it.filterIndexed { _, c -> !c.isISOControl() }.take(120); manual = null }, modifier = Modifier.fillMaxWidth(), label = { Text(DecisionListsCopy.text("manual", language)) })
        // Builds the manual studio from whatever text is current at the moment of the press.
        OutlinedButton({ manual = PrivateStudioPlans.manualStudio(input) }, enabled = !busy && input.isNotBlank()) { Text(DecisionListsCopy.text("choose", language)) }
        manual?.let { StudioPlanPicker(it, plans, onSavePlan, language, busy) }
    }
}

@Composable fun DecisionListsUi(saved: List<JSONObject>, plans: List<JSONObject>, visits: List<JSONObject>, onSavePlan: (JSONObject, String) -> Unit, onRemovePlan: (String) -> Unit, onOpenVisit: ((JSONObject) -> Unit)? = null, onOpenProduct: ((JSONObject) -> Unit)? = null, language: String = LocalProductLanguage.current, busy: Boolean = false) {
    // Local wrapper that takes language first and the copy key second.
    fun copyText(lang: String, key: String) = DecisionListsCopy.text(key, lang)
    // Holds "all" or one intention string. Both lists below are filtered against it on every
    // recomposition.
    var status by remember { mutableStateOf("all") }
    // A product status of "repeat" is matched as "return". For example, with the filter "return",
    // a product with status "repeat" is shown. Products whose status equals no intention appear
    // only under "all".
    val shownProducts = saved.filter { status == "all" || (if (it.optString("status") == "repeat") "return" else it.optString("status")) == status }
    val shownPlans = plans.filter { status == "all" || it.optString("intention") == status }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(copyText(language, "title"), style = MaterialTheme.typography.headlineSmall); Text(copyText(language, "intro"))
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The "try" chip uses the copy key "productTry". Every other chip uses its own value
            // as the key. These chips ignore busy because they only change the local filter.
            listOf("all").plus(PrivateStudioPlans.intentions).forEach { item -> FilterChip(status == item, { status = item }, { Text(copyText(language, if (item == "try") "productTry" else item)) }) }
        }
        Text(copyText(language, "products"), style = MaterialTheme.typography.titleLarge)
        if (shownProducts.isEmpty()) Text(copyText(language, "empty"))
        shownProducts.forEach { item ->
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(ProductLanguage.field(item, "name", language).value.ifBlank { copyText(language, "unknownProduct") }, style = MaterialTheme.typography.titleMedium)
                // Maps product status to a label key. Empty or unrecognised statuses fall back to
                // "productSaved".
                val key = when (item.optString("status")) { "repeat" -> "repeat"; "avoid" -> "avoid"; "try" -> "productTry"; else -> "productSaved" }
                val experience = ProductExperience.value(item)
                // The three values of the nullable result each get their own label key.
                val experienceKey = when (experience) { true -> "experienceYes"; false -> "experienceNo"; null -> "experienceUnknown" }
                Text("${copyText(language, key)} · ${copyText(language, experienceKey)}")
                onOpenProduct?.let { open -> TextButton({ open(item) }) { Text(copyText(language, "openProduct")) } }
            } }
        }
        Text(copyText(language, "plans"), style = MaterialTheme.typography.titleLarge)
        if (shownPlans.isEmpty()) Text(copyText(language, "empty"))
        shownPlans.forEach { item ->
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(item.optString("studioName").ifBlank { item.optString("name", copyText(language, "unknownStudio")) }, style = MaterialTheme.typography.titleMedium)
                // The stored intention string is used directly as the copy key.
                Text(copyText(language, item.optString("intention")))
                // Address and source are joined with " · " after blank parts are dropped. For
                // example, an empty address with sourceLabel "Map" gives just "Map".
                Text(listOf(item.optString("address"), item.optString("sourceLabel").ifBlank { item.optString("source").ifBlank { copyText(language, "unknownSource") } }).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                PlanIntentButtons(item, item.optString("intention"), onSavePlan, language, busy)
                // Removal passes only "studioId". The "id" fallback used by StudioPlanPicker is
                // not applied here.
                TextButton({ onRemovePlan(item.optString("studioId")) }, enabled = !busy) { Text(copyText(language, "remove")) }
            } }
        }
        Text(copyText(language, "visits"), style = MaterialTheme.typography.titleLarge)
        Text(copyText(language, "visitsIntro"))
        if (visits.isEmpty()) Text(copyText(language, "empty"))
        visits.forEach { item ->
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The unknown-studio text appears only when "studioName" is missing entirely.
                Text(item.optString("studioName", copyText(language, "unknownStudio")), style = MaterialTheme.typography.titleMedium)
                // Date and type are joined with " · " after blank parts are dropped. A visit with
                // neither shows an empty line.
                Text(listOf(item.optString("date"), item.optString("type")).filter { it.isNotBlank() }.joinToString(" · "))
                onOpenVisit?.let { open -> TextButton({ open(item) }, enabled = !busy) { Text(copyText(language, "openVisit")) } }
                // Shown only when the visit has both a non-blank studioId and studioName. It
                // passes the visit object itself to onSavePlan as the studio, with intention
                // "return".
                if (item.optString("studioId").isNotBlank() && item.optString("studioName").isNotBlank()) TextButton({ onSavePlan(item, "return") }, enabled = !busy) { Text(copyText(language, "future")) }
            } }
        }
    }
}
