/*
 * Two composables render journal-related panels from JSON data and report user actions through
 * callbacks rather than changing the data themselves. PrivateDecisionsPanel keeps an expanded flag
 * that the toggle button flips and a lifecycle observer resets on stop. When expanded, it either
 * edits studio plans inline or hands saved items, plans and visits to DecisionListsUi, depending
 * on showSaved. OrdinaryQualityComparison lists earlier visits to the draft's studio that recorded
 * a regular quality score.
 */
package art.dinkel.sabai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.json.JSONObject

@Composable
fun PrivateDecisionsPanel(
    data: JSONObject,
    onSavePlan: (JSONObject, String) -> Unit,
    onRemovePlan: (String) -> Unit,
    onOpenVisit: (JSONObject) -> Unit,
    onOpenProduct: (JSONObject) -> Unit,
    showSaved: Boolean = true
) {
    var expanded by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collapse the panel when the screen is stopped.
    DisposableEffect(lifecycleOwner.lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) expanded = false
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val language = LocalProductLanguage.current
    Text(JournalIntegrationCopy.text(2, language))
    Text(JournalIntegrationCopy.text(3, language))
    OutlinedButton(onClick = { expanded = !expanded }) {
        // Index 1 labels the button while expanded and index 0 while collapsed.
        Text(JournalIntegrationCopy.text(if (expanded) 1 else 0, language))
    }
    // This branch and the one at 59 are mutually exclusive through showSaved, so exactly one
    // renders while expanded.
    if (expanded && !showSaved) {
        Text(DecisionListsCopy.text("plans", language), style = MaterialTheme.typography.titleLarge)
        Text(DecisionListsCopy.text("intro", language))
        val plans = PrivateStudioPlans.plans(data)
        if (plans.isEmpty()) {
            Text(DecisionListsCopy.text("empty", language))
        }
        plans.forEach { plan ->
            StudioPlanPicker(plan, plans, onSavePlan, language)
            TextButton(onClick = { onRemovePlan(plan.getString("studioId")) }) {
                Text(DecisionListsCopy.text("remove", language))
            }
        }
        // Shown even when the list is empty, so a first plan can still be added.
        ManualStudioPlan(plans, onSavePlan, language)
    }
    if (expanded && showSaved) {
        DecisionListsUi(
            saved = data.optJSONArray("saved")?.objects().orEmpty(),
            plans = PrivateStudioPlans.plans(data),
            visits = data.optJSONArray("visits")?.objects().orEmpty(),
            onSavePlan = onSavePlan,
            onRemovePlan = onRemovePlan,
            onOpenVisit = onOpenVisit,
            onOpenProduct = onOpenProduct,
            language = language
        )
    }
}

@Composable
fun OrdinaryQualityComparison(draft: JSONObject, history: List<JSONObject>) {
    val language = LocalProductLanguage.current
    // A blank draft studioId matches nothing, and the id check keeps the draft itself out of its
    // own comparison.
    val related = history.filter {
        draft.optString("studioId").isNotBlank() && it.optString("studioId") == draft.optString("studioId") &&
            it.optString("id") != draft.optString("id") && !PrivateVisit.read(it).isNull("regularQuality")
    }
    Text(JournalIntegrationCopy.text(4, language), style = MaterialTheme.typography.titleMedium)
    if (related.isEmpty()) Text(JournalIntegrationCopy.text(5, language))
    else { Text(JournalIntegrationCopy.text(6, language)); related.forEach { Text("${it.optString("date")} · ${PrivateVisit.read(it).getInt("regularQuality")} / 5") } }
}
