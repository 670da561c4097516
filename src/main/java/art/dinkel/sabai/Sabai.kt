/*
 * Root composable of the app. It opens the vault off the main thread and shows a waiting or
 * failure screen until that succeeds, then creates the app-wide state holders and hands them to
 * the bottom bar, the content and the dialogs. The catalog is restored through catalogSourceShell,
 * refreshed while the activity is started, indexed by id and barcode off the main thread, and
 * summed up in a one-line status text. Activity result launchers for scanning, camera, gallery and
 * camera permission feed the same holders, and the lifecycle and window effects are tied to the
 * activity. Most helpers receive the holders themselves rather than their values, so their writes
 * show up here on the next recomposition.
 */
package art.dinkel.sabai

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.journeyapps.barcodescanner.ScanContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared palette values; Cream fills the scaffold below and Teal tints the outlined stars in
 * Stars.
 */
val Cream = Color(0xFFFFF8EA)
val SabaiSurface = Color(0xFFFFFDF6)
val Mango = Color(0xFFFFC45A)
val Coral = Color(0xFFFF8674)
val Teal = Color(0xFF09665F)
val Ink = Color(0xFF203E3C)

/**
 * Everything below the two early returns is remembered only after the vault has opened without
 * failure.
 */
@Composable
fun Sabai(activity: MainActivity) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // The language preference is read once; later changes go through languageState.
    val languagePreference = remember { productLanguagePreference(context) }
    val languageState = remember { mutableStateOf(languagePreference.load()) }
    val language by languageState
    // Null means the vault is still opening; only the effect below assigns it.
    var vault by remember { mutableStateOf<VaultRepository?>(null) }
    // Runs once for this composition. The vault opens off the main thread, and the screen waits on
    // null until then.
    LaunchedEffect(Unit) {
        vault = withContext(Dispatchers.IO) { VaultRepository.load(context) }
    }
    val repository = vault
    // The vault is still opening.
    if (repository == null) {
        CompositionLocalProvider(LocalProductLanguage provides language) {
            Column(Modifier.fillMaxSize().padding(24.dp)) {
                ActiveSessionStop()
                QuietProgress(QuietWork("vaultOpen"))
                Text(QuietCopy.text("vaultHelp", language), style = MaterialTheme.typography.bodySmall)
            }
        }
        return
    }
    // Since vault is set only once, a failure screen stays for as long as this composable remains
    // in composition.
    if (repository.failure != null) {
        CompositionLocalProvider(LocalProductLanguage provides language) {
            Column(Modifier.fillMaxSize().padding(24.dp)) {
                ActiveSessionStop()
                Text(SabaiCopy.text("vaultFailure", language))
                Text(QuietCopy.text("vaultHelp", language))
            }
        }
        return
    }
    // The snapshot is taken on the first composition past the two returns; later copies come from
    // the effect below and from helpers that are handed dataState.
    val dataState = remember { mutableStateOf(repository.snapshot()) }
    var data by dataState
    // repeatOnLifecycle reruns the block each time the activity re-enters STARTED, so changes made
    // while it was stopped show up on return.
    LaunchedEffect(repository) {
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            data = repository.snapshot()
        }
    }
    val revisionState = remember { mutableIntStateOf(0) }
    // tab, product, visit and the overlay flags use rememberSaveable, so the open screen comes
    // back after recreation.
    val tabState = rememberSaveable { mutableIntStateOf(0) }
    val tab by tabState
    // A JSON saver lets the open product survive recreation through rememberSaveable.
    val productState = rememberSaveable(stateSaver = jsonStateSaver()) { mutableStateOf<JSONObject?>(null) }
    var product by productState
    val visitState = rememberSaveable(stateSaver = jsonStateSaver()) { mutableStateOf<JSONObject?>(null) }
    var visit by visitState
    val communityState = rememberSaveable { mutableStateOf(false) }
    var community by communityState
    val scanState = rememberSaveable { mutableStateOf(false) }
    var scan by scanState
    val privacyState = rememberSaveable { mutableStateOf(false) }
    var privacy by privacyState
    // Message and busy use plain remember, so unlike the saveable screen state they reset when the
    // activity is recreated.
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val pendingPhotoState = rememberSaveable { mutableStateOf<Uri?>(null) }
    var pendingPhoto by pendingPhotoState
    val publishState = rememberSaveable(stateSaver = jsonStateSaver()) { mutableStateOf<JSONObject?>(null) }
    var publish by publishState
    val confirmDeleteState = rememberSaveable { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    val reviewsState = remember { mutableStateOf(emptyList<JSONObject>()) }
    val feedStatusState = remember { mutableStateOf("feedInitial") }
    // Built from the application context, so the api isn't tied to this activity instance.
    val api = remember { DeviceVault.api(context.applicationContext) }
    val operationState = remember { mutableStateOf<QuietWork?>(null) }
    val operation by operationState
    val operationOwnerState = remember { mutableStateOf("") }
    // viewModel() scopes the index to the ViewModelStoreOwner, so its snapshot outlives
    // configuration changes and the cache-read progress is skipped when a snapshot is already
    // there.
    val searchIndexOwner: CatalogIndexModel = viewModel()
    // Without an index snapshot in the view model the cache still has to be read.
    val catalogWorkState = remember {
        mutableStateOf(if (searchIndexOwner.snapshot == null) QuietWork("cacheRead") else null)
    }
    var catalogWork by catalogWorkState
    // Built once per composition. Cached data, the bundled catalog.json asset and the status
    // endpoint back the repository, and the fourth function always throws. The streaming, bundled
    // and progress callbacks all report into catalogWorkState through coroutineScope.
    val catalogRepository = remember {
        val cache = CatalogCache(context.applicationContext)
        CatalogRepository(
            cache::read,
            cache::write,
            {
                // use closes the asset reader once its text has been read, and CatalogRules.parse
                // turns that text into the bundled catalog.
                CatalogRules.parse(
                    context.assets.open("catalog.json").bufferedReader().use { it.readText() },
                )
            },
            { throw IllegalStateException("Use streaming catalog") },
            { api.publicGet("/api/catalog/status") },
            streamRefresh = { fetchedAt, status ->
                catalogFromStream(api, cache, coroutineScope, catalogWorkState, fetchedAt, status)
            },
            bundled = { bundledCatalog(context, cache, coroutineScope, catalogWorkState) },
            onWork = { work -> catalogProgress(coroutineScope, catalogWorkState, work) },
        )
    }
    // Keyed on the application context, so the detail repository is created once for the app.
    val detailRepository = remember(context.applicationContext) {
        publicDetailRepository(context.applicationContext)
    }
    val catalogLoadErrorState = remember { mutableStateOf(false) }
    var catalogLoadError by catalogLoadErrorState
    val catalogRefreshingState = remember { mutableStateOf(false) }
    val catalogRefreshing by catalogRefreshingState
    val catalogOfflineState = remember { mutableStateOf(false) }
    var catalogOffline by catalogOfflineState
    // Returns null until restore finishes. The first callback clears the cache-read progress; the
    // second marks both a load error and offline.
    val restoredSnapshot = catalogSourceShell(
        searchIndexOwner,
        { withContext(Dispatchers.IO) { catalogRepository.load() } },
        { catalogWork = null },
        {
            catalogLoadError = true
            catalogOffline = true
        },
    )
    // catalogLoaded stays false until catalogSourceShell returns a snapshot; until then an empty
    // snapshot is used.
    val catalogLoaded = restoredSnapshot != null
    // Remembering the empty snapshot keeps its product list the same object across recompositions,
    // so the identity-keyed effect below doesn't restart while nothing is loaded.
    val emptySnapshot = remember { CatalogSnapshot(emptyList()) }
    val catalogSnapshot = restoredSnapshot ?: emptySnapshot
    // The refresh starts only once a snapshot has been restored, and it reruns on every return to
    // STARTED.
    LaunchedEffect(catalogRepository, catalogLoaded) {
        // Before a snapshot is restored the effect ends at once, and the key changing to true
        // starts it again.
        if (!catalogLoaded) return@LaunchedEffect
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            refreshCatalogPeriodically(
                searchIndexOwner,
                catalogRefreshingState,
                catalogRepository,
                catalogOfflineState,
                catalogWorkState,
            )
        }
    }
    val catalog = catalogSnapshot.products
    val sourceVersion = catalogSnapshot.fetchedAt
    var catalogById by remember { mutableStateOf(emptyMap<String, Int>()) }
    val barcodeIndexState = remember { mutableStateOf(emptyMap<String, Int>()) }
    var barcodeIndex by barcodeIndexState
    val identityIndexReadyState = remember { mutableStateOf(false) }
    var identityIndexReady by identityIndexReadyState
    // Rebuild the id and barcode lookups whenever a different product list arrives.
    LaunchedEffect(System.identityHashCode(catalog)) {
        identityIndexReady = false
        // catalogIdentityIndexOf runs on the IO dispatcher, keeping the build for a large catalog
        // off the main thread.
        val index = withContext(Dispatchers.IO) { catalogIdentityIndexOf(catalogSnapshot, catalog) }
        catalogById = index.ids
        barcodeIndex = index.barcodes
        // The ready flag stays false for an empty catalog, so an empty index is never reported as
        // ready.
        identityIndexReady = catalog.isNotEmpty()
    }
    // Example: a failed restore shows the "failed" text, a loaded snapshot with fetchedAt 0 shows
    // the "bundled" text, and any other fetchedAt shows the as-of text with its date.
    val catalogBase = if (!catalogLoaded) {
        CatalogStatusCopy.text(if (catalogLoadError) "failed" else "loading", language)
    } else if (catalogSnapshot.fetchedAt != 0L) {
        // Formats with the locale of the chosen language rather than the device locale, as "as of"
        // plus a short date and time.
        CatalogStatusCopy.text("asOf", language) +
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag(language))
                .format(Date(catalogSnapshot.fetchedAt))
    } else {
        CatalogStatusCopy.text("bundled", language)
    }
    // For example, " · 1200 items" once a catalog has loaded, and nothing while it is loading.
    val catalogCount = if (catalogLoaded) {
        " \u00b7 " + catalog.size + " " + CatalogStatusCopy.text("items", language)
    } else {
        ""
    }
    // Refreshing wins over offline, so the sync part never shows both.
    val catalogSync = if (catalogRefreshing) {
        " \u00b7 " + CatalogStatusCopy.text("updating", language)
    } else if (catalogOffline) {
        " \u00b7 " + CatalogStatusCopy.text("offline", language)
    } else {
        ""
    }
    // optBoolean returns false for a missing key, so the has check is needed. "Partial" shows only
    // when the status explicitly says complete is false; a missing status or key adds nothing.
    val catalogPartial = if (
        catalogSnapshot.status?.has("complete") == true && catalogSnapshot.status?.optBoolean("complete") == false
    ) {
        " \u00b7 " + CatalogStatusCopy.text("partial", language)
    } else {
        ""
    }
    // Example: the as-of text, then " · 1200 items · offline", with " · partial" added when the
    // status marks it incomplete.
    val catalogInfo = catalogBase + catalogCount + catalogSync + catalogPartial
    // Keyed on the serialized text, so a changed snapshot re-reads the lists even if the object is
    // reused.
    val saved = remember(data.toString()) { data.optJSONArray("saved")?.objects() ?: emptyList() }
    // optJSONArray yields null for a missing key, which gives an empty list here.
    val visits = remember(data.toString()) { data.optJSONArray("visits")?.objects() ?: emptyList() }
    val recoveryUnavailableState = rememberSaveable { mutableStateOf(false) }
    // A custom saver keeps the barcode assignment, including its recovering flag and generation,
    // across recreation.
    val assignmentState = rememberSaveable(stateSaver = barcodeAssignmentSaver()) {
        mutableStateOf(BarcodeAssignment())
    }
    val assignment by assignmentState
    // recovering feeds both the back handler and the content below.
    val barcodeRecovery = assignment.recovering
    // A null result means the scan was cancelled, so any pending barcode assignment is dropped.
    val barcode = rememberLauncherForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            // lookup gets the scanned text along with the holders for the open product, tab, busy
            // flag and message, among others.
            lookup(
                saved, catalogLoaded, busyState, assignmentState, recoveryUnavailableState, productState, scanState,
                identityIndexReadyState, catalogLoadErrorState, languageState, messageState, barcodeIndexState,
                catalog, api, tabState, coroutineScope, operationState, privacyState, communityState, visitState,
                operationOwnerState, result.contents,
            )
        } else {
            // A cancelled scan goes through the same clearAssignment call the back handler uses.
            clearAssignment(assignmentState, recoveryUnavailableState)
        }
    }
    // Held as a string so rememberSaveable can store it; it is parsed back into a Uri once the
    // picture arrives.
    val photoUriState = rememberSaveable { mutableStateOf<String?>(null) }
    var photoUri by photoUriState
    val cameraFiles = remember { CameraFiles(File(context.cacheDir, "photos")) }
    // A photo counts only when the contract reports success and the file exists; otherwise
    // clearPhoto gets the camera files and both photo holders.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken && cameraFiles.photo.exists()) {
            // Setting pendingPhoto from the saved string opens the photo dialog below.
            pendingPhoto = photoUri?.let { Uri.parse(it) }
        } else {
            clearPhoto(cameraFiles, photoUriState, pendingPhotoState)
        }
    }
    // Any camera photo is cleared first. GetContent gives null on cancel, so pendingPhoto stays
    // null and no dialog opens.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        clearPhoto(cameraFiles, photoUriState, pendingPhotoState)
        pendingPhoto = uri
    }
    // Drop leftover camera files and forget a photo whose file is gone.
    LaunchedEffect(Unit) {
        // Runs once per composition. A photo reference restored from saved state is dropped if its
        // file no longer exists.
        cameraFiles.clearOrphans(photoUri != null)
        if (photoUri != null && !cameraFiles.photo.exists()) {
            photoUri = null
            pendingPhoto = null
        }
    }
    // Keyed on the activity, so a new activity instance registers a fresh disposal.
    DisposableEffect(activity) {
        onDispose {
            // Camera files are cleared only when the activity is finishing, so a photo survives
            // rotation and recreation.
            if (activity.isFinishing) cameraFiles.clearOrphans(false)
        }
    }
    // A refusal only shows the cameraDenied message; granting goes straight on to taking the
    // photo.
    val camPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            takePhoto(
                cameraFiles, context, busyState, assignmentState, recoveryUnavailableState, photoUriState,
                pendingPhotoState, camera, languageState, messageState,
            )
        } else {
            message = SabaiCopy.text("cameraDenied", language)
        }
    }
    DisposableEffect(activity) {
        // lifecycleObserverEffect returns the disposal result for this DisposableEffect and is
        // registered once per activity instance.
        lifecycleObserverEffect(activity, publishState, confirmDeleteState, this)
    }
    DisposableEffect(privacy, visit, tab) {
        // Any change to privacy, visit or tab disposes the previous window-flag effect and runs it
        // again with the current values.
        windowFlagEffect(activity, privacyState, visitState, tabState, this)
    }
    // Back is intercepted only while an overlay or barcode recovery is open. It closes all of them
    // at once and leaves the tab as it is.
    BackHandler(product != null || visit != null || scan || privacy || community || barcodeRecovery) {
        // clearAssignment runs first, so barcode recovery ends along with the overlays.
        clearAssignment(assignmentState, recoveryUnavailableState)
        product = null
        visit = null
        scan = false
        privacy = false
        community = false
    }
    // Everything inside reads the chosen language from LocalProductLanguage.
    CompositionLocalProvider(LocalProductLanguage provides language) {
        Scaffold(
            bottomBar = {
                SabaiBottomBar(
                    assignmentState, recoveryUnavailableState, tabState, productState, visitState, scanState,
                    privacyState, communityState,
                )
            },
            containerColor = Cream,
        ) { padding ->
            SabaiContent(
                assignmentState, recoveryUnavailableState, privacyState, communityState, visitState,
                productState, scanState, tabState, barcode, context, cameraFiles, photoUriState, pendingPhotoState,
                camera, camPermission, gallery, saved, catalogLoaded, coroutineScope, catalog, barcodeRecovery,
                repository, haptic, confirmDeleteState, visits, catalogInfo, sourceVersion, searchIndexOwner, api,
                publishState, busyState, operationOwnerState, operationState, detailRepository, dataState,
                revisionState, languageState, messageState, identityIndexReadyState, catalogLoadErrorState,
                barcodeIndexState, languagePreference, reviewsState, catalogWorkState, catalogRefreshingState,
                feedStatusState,
            )(padding)
        }
    }
    // A new message restarts the 4_500 ms timer below, so each message gets its full time, and OK
    // clears it sooner.
    if (message.isNotEmpty()) {
        // The snackbar hides itself after a few seconds.
        LaunchedEffect(message) {
            delay(4_500)
            // Clearing the message ends this effect, hides the snackbar and lets any waiting
            // dialog show.
            message = ""
        }
        Box(
            Modifier.fillMaxSize().padding(16.dp).padding(bottom = 88.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Snackbar(
                action = { TextButton(onClick = { message = "" }) { Text("OK") } },
            ) { Text(message) }
        }
    }
    // Dialogs wait until the snackbar has cleared, so the two are never shown together.
    if (publish != null && message.isEmpty()) {
        // Confirm is disabled while busy, so a second tap can't start another share job.
        AlertDialog(
            onDismissRequest = { publish = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val review = publish!!
                        runJob(
                            coroutineScope, busyState, operationState, privacyState, communityState, visitState,
                            productState, scanState, tabState, operationOwnerState, languageState, messageState,
                            "share",
                        ) {
                            // The review was read from publish at the click, so this job keeps it
                            // even if publish is set to null meanwhile. Its "share" stage is what
                            // the progress check below matches.
                            publishReview(
                                api, review, repository, haptic, dataState, revisionState, languageState,
                                messageState, publishState, reviewsState,
                            )
                        }
                    },
                    enabled = !busy,
                ) { PublishYesText(languageState) }
            },
            dismissButton = {
                TextButton(onClick = { publish = null }) { KeepPrivateText(languageState) }
            },
            title = { Text(SabaiCopy.text("publishTitle", language)) },
            text = {
                Column {
                    // The review's name and star count fill the publishInfo text's format
                    // arguments, in that order.
                    Text(
                        SabaiCopy.text("publishInfo", language)
                            .format(publish!!.optString("name"), publish!!.optInt("rating")),
                    )
                    // Progress is shown only while the running operation is the share stage.
                    if (busy && operation?.stage == "share") {
                        QuietProgress(operation!!, language)
                    }
                }
            },
        )
    }
    // The photo dialog stays open until the photo is sent, dismissed or cancelled, and each of
    // these clears the pending photo.
    if (pendingPhoto != null) {
        AlertDialog(
            onDismissRequest = { clearPhoto(cameraFiles, photoUriState, pendingPhotoState) },
            confirmButton = {
                TextButton(
                    onClick = {
                        val uri = pendingPhoto!!
                        val generation = assignment.generation
                        runJob(
                            coroutineScope, busyState, operationState, privacyState, communityState, visitState,
                            productState, scanState, tabState, operationOwnerState, languageState, messageState,
                            "photoPrepare",
                        ) {
                            // The generation is captured at the click rather than read when the
                            // job runs, and is passed along with the chosen uri.
                            takePhoto(
                                generation, pendingPhotoState, context, uri, coroutineScope, api, languageState,
                                operationState, assignmentState, productState, scanState, cameraFiles, photoUriState,
                            )
                        }
                    },
                    enabled = !busy,
                ) { photoAgreeText(languageState)() }
            },
            dismissButton = {
                TextButton(onClick = { clearPhoto(cameraFiles, photoUriState, pendingPhotoState) }) {
                    photoNoText(languageState)()
                }
            },
            title = { Text(SabaiCopy.text("photoTitle", language)) },
            text = {
                Column {
                    // Previews the chosen Uri, from camera or gallery, above the consent text.
                    AsyncImage(
                        pendingPhoto,
                        SabaiCopy.text("photoSelected", language),
                        Modifier.fillMaxWidth().height(160.dp),
                    )
                    Text(SabaiCopy.text("photoConsent", language))
                }
            },
        )
    }
    // Like the publish dialog, this one waits for an empty message.
    if (confirmDelete && message.isEmpty()) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        VisitSessionController.stopBeforeLocalDataChange(context)
                        if (persist(repository, haptic, dataState, revisionState, languageState, messageState) {
                                PrivateJournalIntegration.clear(it)
                            }
                        ) {
                            // The session stop runs before persist whatever the outcome. The
                            // dialog closes and the deleted message shows only when persist
                            // returns true; otherwise the dialog stays open.
                            confirmDelete = false
                            message = SabaiCopy.text("deleted", language)
                        }
                    },
                ) { deleteYesText(languageState)() }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { cancelText(languageState)() }
            },
            title = { Text(SabaiCopy.text("deleteTitle", language)) },
            text = { Text(SabaiCopy.text("deleteInfo", language)) },
        )
    }
}
