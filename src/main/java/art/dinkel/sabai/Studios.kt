/*
 * Renders the studio-finder screen and keeps all of its state in remembered mutable holders. Those
 * holders are passed to top-level helpers, which change them when loading a catalogue, an area, a
 * street or the device position. The composable reads the same holders to pick which texts,
 * progress indicator and dialogs to show. It also filters the loaded places by the typed name.
 * Tapping a place only selects it; the confirmation dialog then passes a snapshot of it to open,
 * and manual visits and repeat visits go to the same callback.
 */
package art.dinkel.sabai

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * When called with the defaults, request issues a GET through api. The regional load on entry runs
 * unless only researchedSource is supplied.
 */
@Composable
fun Studios(
    api: Api,
    visits: List<JSONObject>,
    open: (JSONObject) -> Unit,
    message: (String) -> Unit,
    plans: List<JSONObject> = emptyList(),
    onSavePlan: ((JSONObject, String) -> Unit)? = null,
    request: suspend (String) -> String = { api.request("GET", it) },
    researchedSource: (() -> List<JSONObject>)? = null,
    regionalRequest: (suspend () -> String)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val language = LocalProductLanguage.current
    val stage = remember { mutableStateOf("studios") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("initial") }
    // The initial catalogue comes from the injected source, else the cache, else the bundled
    // asset. Anything thrown yields an empty list so the screen still renders.
    val researched = remember {
        mutableStateOf<List<JSONObject>>(
            try {
                researchedSource?.invoke() ?: ResearchedStudios.readCache(context)
                    ?: ResearchedStudios.readAsset(context)
            } catch (_: Throwable) {
                emptyList()
            }
        )
    }
    val regionalGeneration = remember { mutableIntStateOf(0) }
    val regionalJob = remember { mutableStateOf<Job?>(null) }
    val regionalLoading = remember { mutableStateOf(false) }
    val showInitialHint = remember { mutableStateOf(true) }
    val regionalCatalog = remember { mutableStateOf(true) }
    // Starts as the catalogue so places are listed before any load runs.
    val places = remember { mutableStateOf(researched.value) }
    val street = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val area = remember { mutableStateOf("Hua Hin") }
    // area, requestedArea and loadedArea can differ: after a failed load of a new area,
    // requestedArea names the new area while loadedArea still names the one the listed places came
    // from.
    val requestedArea = remember { mutableStateOf("Hua Hin") }
    val loadedArea = remember { mutableStateOf("Hua Hin") }
    // These default coordinates belong with the "Hua Hin" strings above, and the area dialog's
    // dismiss button resets both together; keep them in step.
    val center = remember { mutableStateOf(Pair(12.5684, 99.9577)) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val changeArea = remember { mutableStateOf(false) }
    val consent = remember { mutableStateOf(false) }
    var showPlaces by remember { mutableStateOf(false) }
    var showVisits by remember { mutableStateOf(false) }
    var showReuse by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (researchedSource == null || regionalRequest != null) {
            refreshRegional(
                scope, regionalGeneration, regionalJob, regionalLoading, busy, status, stage,
                researchedSource, regionalRequest, researched, places, regionalCatalog, area, requestedArea,
                loadedArea, selected, context, true
            )
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Follows the screen lifecycle while regional loading or dialogs are active.
    DisposableEffect(lifecycle) {
        // DisposableEffect must end with a DisposableEffectResult, so this helper's return value
        // is the cleanup that runs when the lifecycle key changes or the screen leaves.
        studiosLifecycleEffect(
            lifecycle, scope, regionalGeneration, regionalLoading, status, busy, selected, consent,
            changeArea, regionalJob
        )
    }
    // Any granted location permission is enough to continue.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) gps(scope, showInitialHint, regionalGeneration, regionalJob, regionalLoading, context, language, busy, status, stage, area, requestedArea, center, request, places, regionalCatalog, loadedArea)
        else status.value = "failed"
    }
    Heading(studiosCopy(language, "title"), studiosCopy(language, "intro"))
    Text("${sabaiText("area")}: ${requestedArea.value}", style = MaterialTheme.typography.titleMedium)
    val nameLabel = if (regionalCatalog.value) ResearchedStudioCopy.text("catalogName", language) else studiosCopy(language, "name")
    // Control characters are stripped and the text is capped at 120 characters before it becomes
    // the filter below.
    Field(nameLabel, name.value) { name.value = it.filterNot(Char::isISOControl).take(120) }
    // Disabled while busy so loads do not overlap. The label switches to retry after a "failed" or
    // "interrupted" status, and the current centre coordinates are passed in explicitly.
    Button({ search(scope, busy, showInitialHint, regionalGeneration, regionalJob, regionalLoading, status, requestedArea, area, stage, request, center, places, regionalCatalog, loadedArea, center.value.first, center.value.second) }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text(if (status.value == "failed" || status.value == "interrupted") sabaiText("retry") else sabaiText("loadArea")) }
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both dialogs can only be opened when no load is running.
        TextButton({ changeArea.value = true }, enabled = !busy.value) { Text(sabaiText("changeArea")) }
        TextButton({ consent.value = true }, enabled = !busy.value) { Text(sabaiText("nearby")) }
    }
    TextButton({ resetToDefaults(researchedSource, regionalRequest, regionalCatalog, researched, places, name, area, requestedArea, loadedArea, center, selected, status, scope, regionalGeneration, regionalJob, regionalLoading, busy, stage, context) }, enabled = !busy.value) { Text(studiosCopy(language, "scope")) }
    Text(
        if (regionalCatalog.value) ResearchedStudioCopy.text("regionalScope", language) else studiosCopy(language, "scope"),
        style = MaterialTheme.typography.bodySmall
    )
    // The indicator shows for either kind of work, since a regional load tracks its own flag apart
    // from busy.
    if (busy.value || regionalLoading.value) QuietProgress(QuietWork(stage.value), language)
    // Status is compared as plain strings ("initial", "failed", "interrupted", "scope"), so a
    // misspelt value silently hides these messages.
    if (status.value == "initial" || showInitialHint.value) {
        Text(studiosCopy(language, "initial"))
        if (regionalCatalog.value && researched.value.isEmpty()) {
            Text(
                ResearchedStudioCopy.text("catalogUnavailable", language)
            )
        }
    }
    if (status.value == "failed" || status.value == "interrupted") {
        Text(studiosCopy(language, "failed"))
        // Previous results stay listed after a failed load, labelled with the area they came from.
        if (places.value.isNotEmpty()) Text("${sabaiText("previousResults")} · ${loadedArea.value}")
    }
    // Example: a street search moved requestedArea elsewhere but the load failed, so this line
    // still labels the list with the old loadedArea.
    if (places.value.isNotEmpty() && (busy.value || loadedArea.value != requestedArea.value))
        Text("${sabaiText("area")}: ${loadedArea.value}", style = MaterialTheme.typography.bodySmall)
    // A case-insensitive substring match on the trimmed name. A blank field matches every place,
    // because contains("") is true.
    val visible = places.value.filter { it.optString("name").contains(name.value.trim(), ignoreCase = true) }
    // The empty message appears only when idle with no matches, and only if a load reported
    // "scope" or a non-empty regional catalogue is being filtered.
    if (!busy.value && visible.isEmpty() && (status.value == "scope" || (regionalCatalog.value && researched.value.isNotEmpty())))
        Text(if (regionalCatalog.value) ResearchedStudioCopy.text("catalogEmpty", language) else studiosCopy(language, "empty"))
    // Tapping a tile only sets selected; opening happens from the confirmation dialog further
    // down.
    visible.forEach { item ->
        Tile(item.optString("name"), ResearchedStudios.summary(item, language), MaterialTheme.colorScheme.surface) { selected.value = item }
    }
    TextButton({ showPlaces = !showPlaces }) { Text(sabaiText("manualStudio")) }
    if (showPlaces) {
        // The plan editor appears only when a save callback was supplied.
        onSavePlan?.let { save ->
            ManualStudioPlan(plans, save, language, busy.value)
        }
        // An empty object is passed to open for a visit not tied to a listed studio.
        OutlinedButton({ open(JSONObject()) }, Modifier.fillMaxWidth()) { Text(studiosCopy(language, "manualVisit")) }
    }
    if (visits.isNotEmpty()) {
        TextButton({ showReuse = !showReuse }) { Text(studiosCopy(language, "reuse")) }
        if (showReuse) {
            // One entry per studio already visited.
            visits.distinctBy { it.optString("studioId") }.forEach { visit ->
                OutlinedButton({ dispatchRepeatVisit(open, visit) }, Modifier.fillMaxWidth()) {
                    // Visits sharing a studioId collapse to the first one in list order.
                    Text("${visit.optString("studioName")} · ${studiosCopy(language, "repeat")}")
                }
            }
        }
    }
    TextButton({ showVisits = !showVisits }) { Text(sabaiText("recent")) }
    // Saved plans are listed together with past visits.
    if (showVisits) VisitSessionPanel(visits + plans, open)
    // The source note shows only outside the regional catalogue.
    if (!regionalCatalog.value) Text(studiosCopy(language, "source"), style = MaterialTheme.typography.bodySmall)
    // Search needs at least two non-blank characters and no running load. It runs in the
    // composition's scope, so it is cancelled if the screen leaves.
    if (changeArea.value) AlertDialog({ changeArea.value = false }, confirmButton = {
        TextButton({ scope.launch { studiosLocateStreet(showInitialHint, regionalGeneration, regionalJob, regionalLoading, busy, status, stage, changeArea, street, requestedArea, request, area, center, places, regionalCatalog, loadedArea) } }, enabled = street.value.trim().length >= 2 && !busy.value) { Text(studiosCopy(language, "search")) }
    }, dismissButton = {
        TextButton({ changeArea.value = false; area.value = "Hua Hin"; requestedArea.value = area.value; center.value = Pair(12.5684, 99.9577); status.value = "initial" }) { Text(studiosCopy(language, "hua")) }
    }, title = { Text(sabaiText("changeArea")) }, text = {
        Column {
            // Street input is cleaned like the name field but capped at 100 characters.
            Field(studiosCopy(language, "street"), street.value) { street.value = it.filterNot(Char::isISOControl).take(100) }
            Text(studiosCopy(language, "placeConsent"))
        }
    })
    // The permission request appears only when neither coarse nor fine location is granted;
    // otherwise the location lookup starts at once.
    if (consent.value) AlertDialog({ consent.value = false }, confirmButton = {
        TextButton({ consent.value = false; if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) else gps(scope, showInitialHint, regionalGeneration, regionalJob, regionalLoading, context, language, busy, status, stage, area, requestedArea, center, request, places, regionalCatalog, loadedArea) }) { Text(sabaiText("consent")) }
    }, dismissButton = { TextButton({ consent.value = false }) { Text(sabaiText("cancel")) } }, title = { Text(sabaiText("nearby")) }, text = { Text(sabaiText("nearConsent")) })
    // The dialog stays open while a studio is selected. Both buttons clear the selection, and only
    // confirm passes Rules.studioSnapshot of it to open.
    selected.value?.let { studio ->
        AlertDialog({ selected.value = null }, confirmButton = {
            TextButton({ selected.value = null; open(Rules.studioSnapshot(studio)) }) { Text(studiosCopy(language, "yes")) }
        }, dismissButton = {
            TextButton({ selected.value = null }) { Text(studiosCopy(language, "close")) }
        }, title = {
            Text(studiosCopy(language, "confirm"))
        }, text = {
            // Scrollable so long details stay reachable.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(studio.optString("name"))
                Text(studio.text("address", studiosCopy(language, "address")))
                Text(studio.text("sourceLabel", "OpenStreetMap"))
                Text(studio.text("sourceUrl", ""))
                // Regional entries show extra details. A link that no installed app can open is
                // reported through message instead of crashing the screen.
                if (studio.optBoolean("regionalCatalog")) {
                    ResearchedStudioDetails(studio, language) { url ->
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (_: Throwable) {
                            message(studiosCopy(language, "failed"))
                        }
                    }
                }
                Text(studiosCopy(language, "compare"))
                // Offered only when a save callback exists; the busy flag is passed so the picker
                // can react to a running load.
                onSavePlan?.let { save ->
                    StudioPlanPicker(studio, plans, save, language, busy.value)
                }
            }
        })
    }
}
