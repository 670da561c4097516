/*
 * Holds the product screen's actions as plain functions that take the screen's Compose state
 * holders and write to them. Catalogue loading streams either the server's catalogue or the
 * bundled asset through CatalogCache.refresh and posts progress into catalogWork. A barcode scan
 * goes through lookup: saved products first, then, if the catalogue is ready, a background job
 * whose result is kept only if the assignment's generation is unchanged. Photos are prepared
 * through CameraFiles and FileProvider before the camera launcher runs.
 */
package art.dinkel.sabai

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs on the calling thread; the snapshot is what refresh read back from the cache after the
 * stream ended.
 */
internal fun catalogFromStream(
    api: Api,
    cache: CatalogCache,
    scope: CoroutineScope,
    catalogWork: MutableState<QuietWork?>,
    fetchedAt: Long,
    catalogStatus: JSONObject?,
): CatalogSnapshot = api.catalogStream { content ->
    cache.refresh(content, fetchedAt, catalogStatus) { progress ->
        scope.launch(Dispatchers.Main) {
            // The refresh callback may run off the main thread, so each progress update is posted
            // to the main dispatcher before it touches the Compose state.
            catalogWork.value = catalogWork.value?.copy(completed = progress.count, total = progress.total)
        }
    }
}

/**
 * Loads the catalogue shipped in the app's assets through the same cache path, with fetchedAt 0.
 */
internal fun bundledCatalog(
    context: android.content.Context,
    cache: CatalogCache,
    scope: CoroutineScope,
    catalogWork: MutableState<QuietWork?>,
): CatalogSnapshot = context.assets.open("catalog-full.json").bufferedReader(Charsets.UTF_8).use { content ->
    cache.refresh(content, 0, JSONObject().put("bundled", true)) { progress ->
        scope.launch(Dispatchers.Main) {
            // The bundled status carries no count, so total is null here; if catalogWork is null,
            // the update is dropped.
            catalogWork.value = catalogWork.value?.copy(completed = progress.count, total = progress.total)
        }
    }
}

/**
 * Replaces the draft's saved array with the result of ProductEditPatch.save; fields limits which
 * of rating, status and experienced are written, all three by default.
 */
internal fun saveProduct(
    repository: VaultRepository,
    haptic: HapticFeedback,
    data: MutableState<JSONObject>,
    revision: MutableIntState,
    language: MutableState<String>,
    message: MutableState<String>,
    product: JSONObject,
    rating: Int,
    status: String,
    confirm: Boolean = false,
    experienced: Boolean? = null,
    fields: Set<String> = setOf("rating", "status", "experienced"),
): Boolean {
    val saved = persist(repository, haptic, data, revision, language, message) {
        // A draft without a "saved" array counts as an empty list.
        val list = it.optJSONArray("saved")?.objects() ?: emptyList()
        it.put("saved", ProductEditPatch.save(list, product, rating, status, experienced, fields, confirm))
    }
    // The confirmation is shown only when persist reports success.
    if (saved) message.value = SabaiCopy.text("savedDevice", language.value)
    return saved
}

/**
 * Keeps the scanned code and generation; only productId changes, and the candidate opens.
 */
internal fun openCandidate(
    assignment: MutableState<BarcodeAssignment>,
    openedProduct: MutableState<JSONObject?>,
    candidate: JSONObject,
) {
    assignment.value = assignment.value.select(candidate.optString("id"))
    openedProduct.value = candidate
}

/**
 * Each scan passes these exits in order: busy, empty code, saved match, catalogue not ready, then
 * the background lookup.
 */
internal fun lookup(
    saved: List<JSONObject>,
    catalogLoaded: Boolean,
    busy: MutableState<Boolean>,
    assignment: MutableState<BarcodeAssignment>,
    localLookupUnavailable: MutableState<Boolean>,
    openedProduct: MutableState<JSONObject?>,
    showScanner: MutableState<Boolean>,
    catalogLookupReady: MutableState<Boolean>,
    catalogFailed: MutableState<Boolean>,
    language: MutableState<String>,
    message: MutableState<String>,
    barcodeIndex: MutableState<Map<String, Int>>,
    barcodeIndexCatalog: List<JSONObject>,
    api: Api,
    tab: MutableIntState,
    scope: CoroutineScope,
    operation: MutableState<QuietWork?>,
    privacy: MutableState<Boolean>,
    community: MutableState<Boolean>,
    visit: MutableState<JSONObject?>,
    operationOwner: MutableState<String>,
    value: String,
) {
    // A scan that arrives while another job is running is dropped, not queued.
    if (busy.value) return
    // Bumping the generation here invalidates any lookup still running. An empty value is then
    // cleared as well, so generation 4 ends at 6.
    assignment.value = assignment.value.begin(value)
    if (assignment.value.code.isEmpty()) {
        clearAssignment(assignment, localLookupUnavailable)
        return
    }
    // Saved products are matched first, so a barcode the user already saved opens even when the
    // catalog is not loaded.
    val local = saved.firstOrNull { it.optString("barcode") == value }
    if (local != null) {
        openedProduct.value = local
        showScanner.value = false
        clearAssignment(assignment, localLookupUnavailable)
        return
    }
    // Without a ready catalog the scan is abandoned. The message says whether loading failed or is
    // still in progress.
    if (!catalogLoaded || !catalogLookupReady.value) {
        clearAssignment(assignment, localLookupUnavailable)
        message.value = SabaiCopy.text(if (catalogFailed.value) "catalogFailed" else "catalogWait", language.value)
        return
    }
    // Capture the generation before the background job starts. The check after the lookup needs
    // this value to tell whether a later scan replaced this one.
    val generation = assignment.value.generation
    runJob(scope, busy, operation, privacy, community, visit, openedProduct, showScanner, tab, operationOwner, language, message, "lookup") {
        val result = withContext(Dispatchers.IO) { BarcodeLookupTask(value, barcodeIndex, barcodeIndexCatalog, api).lookup() }
        // A newer scan has started meanwhile; drop this result.
        if (generation != assignment.value.generation) return@runJob
        when (result) {
            is BarcodeResult.Found -> {
                openedProduct.value = result.product
                // Found behaves like a saved match: the product opens, the scanner closes and the
                // assignment is cleared.
                showScanner.value = false
                clearAssignment(assignment, localLookupUnavailable)
            }
            BarcodeResult.NoMatch -> {
                localLookupUnavailable.value = false
                message.value = ""
                openedProduct.value = null
                showScanner.value = false
                // Tab 1 holds the assignment screen; message is cleared so that no stale notice
                // shows there.
                tab.intValue = 1
                // The generation was just checked, so recover always sets recovering here.
                assignment.value = assignment.value.recover(generation)
            }
            // This handles the case like NoMatch but sets the flag, so the assignment screen on
            // tab 1 can tell that lookup was unavailable rather than empty.
            BarcodeResult.Unavailable -> {
                localLookupUnavailable.value = true
                message.value = ""
                openedProduct.value = null
                showScanner.value = false
                tab.intValue = 1
                assignment.value = assignment.value.recover(generation)
            }
        }
    }
}

/**
 * Resets the assignment to an empty code under a new generation and drops the unavailable flag.
 */
internal fun clearAssignment(assignment: MutableState<BarcodeAssignment>, localLookupUnavailable: MutableState<Boolean>) {
    assignment.value = assignment.value.clear()
    localLookupUnavailable.value = false
}

/**
 * Prepares a fresh photo target and starts the camera; nothing happens while another job is busy.
 */
internal fun takePhoto(
    files: CameraFiles,
    context: android.content.Context,
    busy: MutableState<Boolean>,
    assignment: MutableState<BarcodeAssignment>,
    localLookupUnavailable: MutableState<Boolean>,
    photo: MutableState<String?>,
    pendingPhoto: MutableState<Uri?>,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    language: MutableState<String>,
    message: MutableState<String>,
) {
    if (busy.value) return
    // While recovering, the pending barcode assignment is kept so the photo can belong to it.
    if (!assignment.value.recovering) clearAssignment(assignment, localLookupUnavailable)
    // Clears any previous photo file and state first, so an earlier capture's file and uri are not
    // reused.
    clearPhoto(files, photo, pendingPhoto)
    // The folder may not exist yet, for example on first use or after clearOrphans.
    files.photo.parentFile?.mkdirs()
    // The authority must match the FileProvider declared in the manifest, or this call throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", files.photo)
    // Set before launch; the failure path below resets it to null.
    photo.value = uri.toString()
    // launch throws if no activity can take the request. The prepared photo state is then undone.
    runCatching { launcher.launch(uri) }.onFailure {
        clearPhoto(files, photo, pendingPhoto)
        message.value = SabaiCopy.text("cameraFailed", language.value)
    }
}

/**
 * Deletes only the photo file and resets both states; other files in the folder stay.
 */
internal fun clearPhoto(files: CameraFiles, photo: MutableState<String?>, pendingPhoto: MutableState<Uri?>) {
    files.clear()
    photo.value = null
    pendingPhoto.value = null
}
