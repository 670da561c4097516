/*
 * Renders the body for the current destination from state holders passed down by the caller. Tabs
 * and overlays are just branches of one when, and most actions either write those holders (opening
 * an overlay means setting product, visit, scan, community or privacy) or save through persist via
 * the local save helper. The visit editor is handled first and returns early with its own layout.
 * Every other destination shares one scrolling column, with a back button on overlays and the
 * running job's progress when its owner tag matches. Lookup, product saving, the feed and the
 * review cards receive the same holders, so their changes show here on recomposition.
 */
package art.dinkel.sabai

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One screen per destination: the tabs "tab0".."tab3" and the overlays "scan", "product", "visit",
 * "community" and "privacy", each overlay with its way back.
 */
@Composable
internal fun SabaiTabContent(
    destination: String,
    assignmentState: MutableState<BarcodeAssignment>,
    recoveryUnavailableState: MutableState<Boolean>,
    privacyState: MutableState<Boolean>,
    communityState: MutableState<Boolean>,
    visitState: MutableState<JSONObject?>,
    productState: MutableState<JSONObject?>,
    scanState: MutableState<Boolean>,
    barcodeLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    context: Context,
    cameraFiles: CameraFiles,
    photoUriState: MutableState<String?>,
    pendingPhotoState: MutableState<Uri?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    saved: List<JSONObject>,
    catalogLoaded: Boolean,
    tabState: MutableIntState,
    scope: CoroutineScope,
    catalog: List<JSONObject>,
    barcodeRecovery: Boolean,
    repository: VaultRepository,
    haptic: HapticFeedback,
    confirmDeleteState: MutableState<Boolean>,
    visits: List<JSONObject>,
    catalogInfo: String,
    sourceVersion: Long,
    searchIndexOwner: CatalogIndexModel,
    api: Api,
    publishState: MutableState<JSONObject?>,
    busyState: MutableState<Boolean>,
    operationOwnerState: MutableState<String>,
    operationState: MutableState<QuietWork?>,
    detailRepository: PublicDetailSource?,
    dataState: MutableState<JSONObject>,
    revisionState: MutableIntState,
    languageState: MutableState<String>,
    messageState: MutableState<String>,
    identityIndexReadyState: MutableState<Boolean>,
    catalogLoadErrorState: MutableState<Boolean>,
    barcodeIndexState: MutableState<Map<String, Int>>,
    languagePreference: ProductLanguagePreference,
    reviewsState: MutableState<List<JSONObject>>,
    catalogWorkState: MutableState<QuietWork?>,
    catalogRefreshingState: MutableState<Boolean>,
    feedStatusState: MutableState<String>,
) {
    // Product labels use this composition-local language, while the messages written below read
    // languageState.value.
    val language = LocalProductLanguage.current
    // Reading busy and data here subscribes the whole screen to their changes, so buttons and plan
    // lists update after each job or save.
    val busy = busyState.value
    val data = dataState.value
    // This wraps persist with this screen's holders. change edits the object being committed, and
    // the helper returns persist's result, which the visit editor and the backup import test.
    fun save(change: (JSONObject) -> Unit) =
        persist(repository, haptic, dataState, revisionState, languageState, messageState, change)
    // Plan changes run inside the commit through PrivateJournalIntegration. Both lambdas are
    // shared by the studios tab, the plan pickers and the decisions panel.
    val savePlan: (JSONObject, String) -> Unit = { studio, intention -> save { PrivateJournalIntegration.setPlan(it, studio, intention) } }
    // Plans are removed by studio id; the plans list passes plan.optString("studioId").
    val removePlan: (String) -> Unit = { id -> save { PrivateJournalIntegration.removePlan(it, id) } }
    // The same as the system back: every overlay and any barcode assignment closes, the tab stays.
    val back = {
        clearAssignment(assignmentState, recoveryUnavailableState)
        productState.value = null
        visitState.value = null
        scanState.value = false
        privacyState.value = false
        communityState.value = false
    }
    // The visit branch draws nothing if visit is null, but it still returns before the shared
    // column.
    if (destination == "visit") {
        // The editor scrolls by itself and keeps its save button below, so it gets no outer scroll.
        visitState.value?.let { initial ->
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                TextButton(back) { Text(sabaiText("back")) }
                // The editor reports the edited visit as next, and the original initial object is
                // passed to saveVisit with it.
                VisitEditor(initial, { next ->
                    if (save { PrivateJournalIntegration.saveVisit(it, next, initial) }) {
                        // The overlay closes and "visitSaved" shows only after a successful save.
                        // On failure persist has already written "saveFailed" and the editor stays
                        // open.
                        visitState.value = null
                        messageState.value = SabaiCopy.text("visitSaved", languageState.value)
                    }
                }, visits)
            }
        }
        return
    }
    // The shared column scrolls as a whole; the visit editor is kept out of it by the early return
    // above.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Any destination not starting with "tab" is an overlay and gets the back button.
        if (!destination.startsWith("tab")) TextButton(back) { Text(sabaiText("back")) }
        // The running job shows on the screen that started it.
        if (busy && operationOwnerState.value == destination) operationState.value?.let { QuietProgress(it) }
        when (destination) {
            "tab0" -> {
                Heading(sabaiText("homeTitle"), sabaiText("homeIntro"))
                // These tiles jump by index: 1 products, 2 studios, 3 journal, matching the bottom
                // bar's order.
                Tile(sabaiText("productTask"), sabaiText("productIntro"), Mango) { tabState.intValue = 1 }
                Tile(sabaiText("studioTask"), sabaiText("studioIntro"), Teal.copy(alpha = 0.15f)) { tabState.intValue = 2 }
                Tile(sabaiText("continue"), sabaiText("privateIntro"), SabaiSurface) { tabState.intValue = 3 }
            }
            "tab1" -> {
                Heading(productText("catalog"), productText("subtitle"))
                Text(catalogInfo, style = MaterialTheme.typography.bodySmall)
                // Refresh help is shown only while the catalog refresh flag is set.
                catalogWorkState.value?.let { QuietProgress(it, visibleRefreshHelp = catalogRefreshingState.value) }
                // The index is null until it has been built; searches and the "searching" text
                // depend on that.
                val index = searchIndexOwner.index
                // If the catalog is loaded but the index is still null, the index's own progress
                // is shown.
                if (catalogLoaded && index == null) QuietProgress(searchIndexOwner.work)
                // During barcode recovery, the code being assigned is shown with a way to cancel,
                // and tapping a product offers it as the candidate.
                if (barcodeRecovery) {
                    Text("${productText("recovery")} · ${assignmentState.value.code}", fontWeight = FontWeight.Bold)
                    if (recoveryUnavailableState.value) Text(sabaiText("barcodeUnavailable"))
                    TextButton({ clearAssignment(assignmentState, recoveryUnavailableState) }) { Text(sabaiText("cancel")) }
                }
                Button({ scanState.value = true }, Modifier.fillMaxWidth()) { Text(productText("scan")) }
                // Query is kept as the state object rather than a delegate because setSearchText
                // takes the holder itself.
                val query = rememberSaveable { mutableStateOf("") }
                var category by rememberSaveable { mutableStateOf("") }
                // Limit is keyed on the query and the category, so changing either resets it to
                // 30.
                var limit by rememberSaveable(query.value, category) { mutableIntStateOf(30) }
                Field(sabaiText("localSearch"), query.value) { setSearchText(query, it) }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // An empty category stands for all categories.
                    FilterChip(category.isEmpty(), { category = "" }, { Text(productText("all")) })
                    ProductLanguage.categories.forEach { item ->
                        FilterChip(category == item, { category = item }, { Text(ProductLanguage.categoryLabel(item, language)) })
                    }
                }
                // Without a query or category the discovery feed shows; it is built off the main thread.
                val browsing = query.value.isBlank() && category.isEmpty()
                // The feed restarts whenever catalog changes and shows an empty list until
                // DiscoveryProducts.feed returns.
                val feed by produceState(emptyList<JSONObject>(), catalog) {
                    value = withContext(Dispatchers.Default) { DiscoveryProducts.feed(catalog) }
                }
                // Search results are remembered per index, category and query. The query is
                // trimmed for the search, and a null index gives an empty list.
                val results = if (browsing) feed else remember(index, category, query.value) {
                    index?.search(category, query.value.trim()).orEmpty()
                }
                // Status line: the quiet-catalog note while browsing, "searching" while the index
                // is missing, otherwise the result count.
                if (browsing) Text(sabaiText("quietCatalog"))
                else if (index == null) Text(productText("searching"))
                else Text("${results.size} ${productText("results")}")
                // The empty note is held back during a search with no index yet, since results are
                // empty only because nothing was searched.
                if (catalogLoaded && results.isEmpty() && (index != null || browsing)) Text(productText("empty"))
                // Only the first limit results are drawn.
                results.take(limit).forEach { item ->
                    Tile(ProductLanguage.field(item, "name", language).value, ProductLanguage.categoryLabel(CatalogRules.category(item), language), MaterialTheme.colorScheme.surface) {
                        // While a barcode is being recovered, the opened product is its candidate.
                        if (barcodeRecovery) openCandidate(assignmentState, productState, item) else productState.value = item
                    }
                }
                // Each tap adds 30. For 95 results the screen shows 30, 60, 90 and then 95, after
                // which the button hides because 95 is not above 120.
                if (results.size > limit) TextButton({ limit += 30 }) { Text(productText("more")) }
            }
            "scan" -> {
                Heading(sabaiText("productTask"), sabaiText("scanIntro"))
                Text(sabaiText("barcodeIntro"))
                // The prompt is read during composition, so the click lambda only captures the
                // finished string.
                val prompt = productText("scanPrompt")
                Button({
                    // The scanner runs in PortraitCaptureActivity with beeping off and orientation
                    // locked; its result arrives in barcodeLauncher's callback.
                    barcodeLauncher.launch(
                        ScanOptions().setPrompt(prompt).setBeepEnabled(false).setOrientationLocked(true)
                            .setCaptureActivity(PortraitCaptureActivity::class.java),
                    )
                }, Modifier.fillMaxWidth(), enabled = !busy) { Text(productText("barcodeAction")) }
                // The manual code survives recreation through rememberSaveable.
                var code by rememberSaveable { mutableStateOf("") }
                Field(sabaiText("barcodeManual"), code) { code = it }
                OutlinedButton({
                    // Lookup receives the trimmed code, so " 123 " searches for "123". The button
                    // is disabled while busy or while the code is blank.
                    lookup(
                        saved, catalogLoaded, busyState, assignmentState, recoveryUnavailableState, productState, scanState,
                        identityIndexReadyState, catalogLoadErrorState, languageState, messageState, barcodeIndexState,
                        catalog, api, tabState, scope, operationState, privacyState, communityState, visitState,
                        operationOwnerState, code.trim(),
                    )
                }, enabled = !busy && code.isNotBlank()) { Text(sabaiText("barcodeSearch")) }
                Text(sabaiText("photoIntro"))
                // The permission result starts the camera (takePhoto) or reports the denial.
                Button({ cameraPermissionLauncher.launch(Manifest.permission.CAMERA) }, enabled = !busy) { Text(productText("photoAction")) }
                OutlinedButton({ galleryLauncher.launch("image/*") }, enabled = !busy) { Text(sabaiText("photoChoose")) }
                // A manually entered product opens directly in the product overlay.
                ManualProduct { productState.value = it }
            }
            "product" -> productState.value?.let { p ->
                val id = p.optString("id")
                // The barcode is pending only while the assignment is recovering; otherwise it is
                // an empty string.
                val pendingBarcode = if (assignmentState.value.recovering) assignmentState.value.code else ""
                // The saved entry is matched by id and is null if the product is not saved. The
                // barcode variant saves a copy parsed from p.toString(), so the "barcode" key is
                // never added to p or to productState.
                ProductDetail(
                    p,
                    saved.firstOrNull { it.optString("id") == id },
                    { rating, status, experienced ->
                        saveProduct(repository, haptic, dataState, revisionState, languageState, messageState, p, rating, status, experienced = experienced)
                    },
                    { rating -> queueReview(publishState, languageState, messageState, "product", id, p.optString("name"), rating) },
                    pendingBarcode,
                    { rating, status, experienced ->
                        if (saveProduct(
                                repository, haptic, dataState, revisionState, languageState, messageState,
                                JSONObject(p.toString()).put("barcode", pendingBarcode), rating, status, true, experienced,
                            )
                        ) {
                            // Only a successful save ends the recovery; after a failure the
                            // pending barcode stays for another try.
                            clearAssignment(assignmentState, recoveryUnavailableState)
                        }
                    },
                    source = detailRepository,
                )
            }
            "tab2" -> Studios(api, visits, { visitState.value = it }, { messageState.value = it }, PrivateStudioPlans.plans(data), savePlan)
            "tab3" -> {
                // The journal opens on visits and keeps the chosen mode across recreation.
                var mode by rememberSaveable { mutableStateOf("visits") }
                Text(sabaiText("privateIntro"))
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Chip labels use the keys "visitsMode", "productsMode" and "plansMode".
                    listOf("visits", "products", "plans").forEach { item ->
                        FilterChip(mode == item, { mode = item }, { Text(sabaiText("${item}Mode")) })
                    }
                }
                // Any mode other than visits or products falls to the plans branch.
                when (mode) {
                    "visits" -> {
                        // An empty JSONObject opens the editor for a new visit.
                        OutlinedButton({ visitState.value = JSONObject() }, Modifier.fillMaxWidth()) { Text(sabaiText("manualVisit")) }
                        if (visits.isEmpty()) Text(sabaiText("emptyJournal"))
                        visits.forEach { item ->
                            key(item.optString("id")) {
                                var open by rememberSaveable { mutableStateOf(false) }
                                Card(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Text(item.optString("studioName"), style = MaterialTheme.typography.titleMedium)
                                        // Blank parts are dropped, but the duration always
                                        // appears: an empty date, type "yin" and no duration give
                                        // "yin · 0 Min".
                                        Text(listOf(item.optString("date"), item.optString("type"), "${item.optInt("duration")} Min").filter { it.isNotBlank() }.joinToString(" · "))
                                        TextButton({ open = !open }) { Text(JournalIntegrationCopy.text(if (open) 9 else 8, language)) }
                                        if (open) Row(Modifier.horizontalScroll(rememberScrollState())) {
                                            TextButton({ visitState.value = item }) { Text(sabaiText("edit")) }
                                            // Repeat opens the editor with the visit built by
                                            // Rules.repeatVisit instead of the stored one.
                                            TextButton({ visitState.value = Rules.repeatVisit(item) }) { Text(sabaiText("repeat")) }
                                            // Deletes the visit by id through save, with no
                                            // confirmation step.
                                            TextButton({ save { PrivateJournalIntegration.removeVisit(it, item.optString("id")) } }) { Text(sabaiText("deleteVisit")) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    "products" -> {
                        if (saved.isEmpty()) Text(sabaiText("emptyJournal"))
                        saved.forEach { item ->
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(ProductLanguage.field(item, "name", language).value, style = MaterialTheme.typography.titleMedium)
                                    // Any status other than try, repeat or avoid, including a
                                    // missing one, is shown as "saved".
                                    val status = item.optString("status").takeIf { it in listOf("try", "repeat", "avoid") } ?: "saved"
                                    Text("${productText(status)} · ${productText(ProductExperience.key(item))}")
                                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                                        // This opens the product overlay with the saved entry
                                        // itself.
                                        TextButton({ productState.value = item }) { Text(sabaiText("ownExperience")) }
                                        TextButton({ save { PrivateJournalIntegration.removeProduct(it, item.optString("id")) } }) { Text(productText("remove")) }
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // Plans are read again from the current data snapshot, so they follow
                        // every committed change.
                        val plans = PrivateStudioPlans.plans(data)
                        if (plans.isEmpty()) Text(sabaiText("emptyJournal"))
                        plans.forEach { plan ->
                            StudioPlanPicker(plan, plans, savePlan, language, busy)
                            Row(Modifier.horizontalScroll(rememberScrollState())) {
                                // This opens the visit editor prefilled with the plan's snapshot.
                                TextButton({ visitState.value = PrivateStudioPlans.visitSnapshot(plan) }) { Text(DecisionListsCopy.text("openVisit", language)) }
                                TextButton({ removePlan(plan.optString("studioId")) }) { Text(DecisionListsCopy.text("remove", language)) }
                            }
                        }
                        // The manual plan form comes after the list and receives the current
                        // plans.
                        ManualStudioPlan(plans, savePlan, language, busy)
                    }
                }
                // The decisions panel appears under every journal mode and can open the visit or
                // product overlay.
                PrivateDecisionsPanel(data, savePlan, removePlan, { visitState.value = it }, { productState.value = it })
                // Community opens as an overlay; the feed loads only when its button is pressed.
                Button({ communityState.value = true }, Modifier.fillMaxWidth()) { Text(sabaiText("community")) }
            }
            "community" -> {
                // The subtitle is the feed status key run through sabaiText, for example
                // "feedLoading".
                Heading(productText("community"), sabaiText(feedStatusState.value))
                Button({ loadFeed(scope, feedStatusState, api, reviewsState) }, enabled = feedStatusState.value != "feedLoading") { Text(sabaiText("loadReviews")) }
                reviewsState.value.forEach { review ->
                    Card(Modifier.fillMaxWidth()) {
                        // Each review's actions get the same holders, so they can open overlays,
                        // save data or run jobs.
                        with(
                            ReviewCardContent(
                                review, privacyState, communityState, visitState, productState, scanState, tabState, scope,
                                repository, haptic, api, dataState, revisionState, languageState, messageState, reviewsState,
                                busyState, operationState, operationOwnerState,
                            ),
                        ) { Content() }
                    }
                }
            }
            "privacy" -> {
                Heading(sabaiText("settings"), sabaiText("privateIntro"))
                Text(sabaiText("language"), fontWeight = FontWeight.Bold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ProductLanguage.codes.forEachIndexed { position, code ->
                        FilterChip(language == code, { languageState.value = languagePreference.select(code) }, { Text(ProductLanguage.names[position]) })
                    }
                }
                listOf("vaultInfo", "screenshotInfo", "catalogPrivacy", "publicPrivacy", "withdrawFirst").forEach { Text(sabaiText(it)) }
                Text(sabaiText("data"), style = MaterialTheme.typography.titleMedium)
                // A failed save makes the panel report its error instead of "done".
                PortableBackupPanel(data, { imported -> check(save { PrivateJournalIntegration.merge(it, imported) }) })
                // This only raises the delete confirmation flag; no data changes here.
                OutlinedButton({ confirmDeleteState.value = true }, Modifier.fillMaxWidth()) { Text(JournalIntegrationCopy.text(7, language)) }
            }
        }
    }
}
