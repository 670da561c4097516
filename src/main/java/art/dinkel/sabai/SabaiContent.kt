/*
 * Renders the app's main screen: a header row with the app name and a privacy button, then
 * ActiveSessionStop, then an animated area showing one destination. SabaiContent holds the state
 * holders, launchers, repositories and loaded data that the screen needs, and passes all of them
 * on to SabaiTabContent together with the chosen destination. The destination name is worked out
 * from the navigation flags in a fixed priority order. Because those flags are MutableState values
 * read during composition, writing to any of them, whether from the privacy button here or from
 * code in SabaiTabContent, recomposes the screen and animates to the new destination.
 */
package art.dinkel.sabai

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * The fields are shared references to the caller's state objects, so any write made through them,
 * here or in SabaiTabContent, changes the caller's state.
 */
internal class SabaiContent(
    private val assignmentState: MutableState<BarcodeAssignment>,
    private val recoveryUnavailableState: MutableState<Boolean>,
    private val privacyState: MutableState<Boolean>,
    private val communityState: MutableState<Boolean>,
    private val visitState: MutableState<JSONObject?>,
    private val productState: MutableState<JSONObject?>,
    private val scanState: MutableState<Boolean>,
    private val tabState: MutableIntState,
    private val barcodeLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val context: Context,
    private val cameraFiles: CameraFiles,
    private val photoUriState: MutableState<String?>,
    private val pendingPhotoState: MutableState<Uri?>,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val saved: List<JSONObject>,
    private val catalogLoaded: Boolean,
    private val scope: CoroutineScope,
    private val catalog: List<JSONObject>,
    private val barcodeRecovery: Boolean,
    private val repository: VaultRepository,
    private val haptic: HapticFeedback,
    private val confirmDeleteState: MutableState<Boolean>,
    private val visits: List<JSONObject>,
    private val catalogInfo: String,
    private val sourceVersion: Long,
    private val searchIndexOwner: CatalogIndexModel,
    private val api: Api,
    private val publishState: MutableState<JSONObject?>,
    private val busyState: MutableState<Boolean>,
    private val operationOwnerState: MutableState<String>,
    private val operationState: MutableState<QuietWork?>,
    private val detailRepository: PublicDetailSource?,
    private val dataState: MutableState<JSONObject>,
    private val revisionState: MutableIntState,
    private val languageState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val identityIndexReadyState: MutableState<Boolean>,
    private val catalogLoadErrorState: MutableState<Boolean>,
    private val barcodeIndexState: MutableState<Map<String, Int>>,
    private val languagePreference: ProductLanguagePreference,
    private val reviewsState: MutableState<List<JSONObject>>,
    private val catalogWorkState: MutableState<QuietWork?>,
    private val catalogRefreshingState: MutableState<Boolean>,
    private val feedStatusState: MutableState<String>,
) {
    // The operator form lets an instance be called like a composable function, for example
    // content(padding). The outer padding is applied before imePadding, so the column stays inside
    // the given padding and is also lifted above the soft keyboard.
    @Composable
    operator fun invoke(padding: PaddingValues) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The header row spans the full width and centres the title and the privacy button
                // vertically.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Weight 1f gives the title all the width the button does not use, which
                    // pushes the button to the end of the row.
                    Text(
                        "sabai",
                        Modifier.weight(1f),
                        color = Teal,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black
                    )
                    // Opens the privacy screen and leaves any barcode assignment or community view
                    TextButton(onClick = {
                        clearAssignment(
                            assignmentState,
                            recoveryUnavailableState
                        )
                        privacyState.value = true
                        communityState.value = false
                    }) { Text(stringResource(R.string.privacy)) }
                }
                // This sits outside AnimatedContent, so it stays in place and is not animated when
                // the destination changes.
                ActiveSessionStop()
                // A change in the target string starts the transition. Weight 1f gives this area
                // the column height left over after the header and ActiveSessionStop.
                AnimatedContent(
                    targetState =
                        when {
                            // Branches are checked from top to bottom and the first true one wins.
                            // The privacy button sets privacy to true, so "privacy" shows even
                            // when a visit or product is still set.
                            privacyState.value -> "privacy"
                            communityState.value -> "community"
                            // Visit is checked before product, so an open visit hides an open
                            // product until visitState is cleared.
                            visitState.value != null -> "visit"
                            productState.value != null -> "product"
                            // Scan shows only when no overlay above it is active. Otherwise the
                            // tab index is appended to the name: a tabState of 2 gives "tab2".
                            scanState.value -> "scan"
                            else -> "tab${tabState.intValue}"
                        },
                    modifier = Modifier.weight(1f),
                    label = "navigation"
                ) { destination -> SabaiTabContent(destination, assignmentState, recoveryUnavailableState, privacyState, communityState, visitState, productState, scanState, barcodeLauncher, context, cameraFiles, photoUriState, pendingPhotoState, cameraLauncher, cameraPermissionLauncher, galleryLauncher, saved, catalogLoaded, tabState, scope, catalog, barcodeRecovery, repository, haptic, confirmDeleteState, visits, catalogInfo, sourceVersion, searchIndexOwner, api, publishState, busyState, operationOwnerState, operationState, detailRepository, dataState, revisionState, languageState, messageState, identityIndexReadyState, catalogLoadErrorState, barcodeIndexState, languagePreference, reviewsState, catalogWorkState, catalogRefreshingState, feedStatusState) }
            }
        }
}
