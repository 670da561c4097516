/*
 * Shows one collapsible product detail section, chosen by key and filled from a JSONObject.
 * Tapping the header row flips the caller-owned expanded flag, and the body is drawn only while
 * that flag is true. The "source" key shows the source label, the verification time, an optional
 * availability note and a link. The "impression" key edits status and rating through caller-owned
 * state and passes both to productDetailCommit with the saveEdits and save callbacks. Any other
 * key is handed to ProductValue.
 */
package art.dinkel.sabai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/**
 * All state is passed in as MutableState or MutableIntState, so edits made here live in the caller
 * and outlast collapsing the section.
 */
@Composable
private fun ProductDetail(expanded: MutableState<Boolean>, key: String, product: JSONObject, uriHandler: UriHandler, rating: MutableIntState, ratingDirty: MutableState<Boolean>, status: MutableState<String>, experienced: MutableState<Boolean>, saveEdits: (Int, String, Boolean, Set<String>) -> Boolean, save: (Int, String, Boolean) -> Boolean, remembered: MutableState<Boolean>, publish: (Int) -> Unit) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // clickable comes before padding, so the 14dp padding is also tappable. The
                    // whole header toggles the section, not just the chevron.
                    expanded.value = !expanded.value
                }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                productText(key),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // The chevron has no content description, so screen readers rely on the header text
            // beside it.
            Icon(if (expanded.value) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, contentDescription = null)
        }
        if (expanded.value) {
            Column(
                Modifier
                    .padding(horizontal = 14.dp)
                    .padding(bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The key picks which body is shown, and the same key is used as the header text
                // through productText.
                when (key) {
                    "source" -> {
                        Text(
                            product.text("sourceLabel", productText("unknown")) + " · " + product.text("verifiedAt", productText("unknown")),
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The note and the pending hint always appear together. A blank or missing
                        // note hides both.
                        if (product.optString("availabilityNote").isNotBlank()) {
                            Text(product.optString("availabilityNote"))
                            Text(
                                productText("pending"),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        val url = product.optString("sourceUrl")
                        // Only https links get a button. An http link, or an empty string from a
                        // missing sourceUrl, shows nothing.
                        if (url.startsWith("https://")) {
                            TextButton(onClick = {
                                uriHandler.openUri(product.optString("sourceUrl"))
                            }) { Text(productText("openSource")) }
                        }
                    }
                    "impression" -> {
                        Row(
                            Modifier
                                .horizontalScroll(
                                    rememberScrollState()
                                ),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // The three chips are always in this order, and a chip is selected
                            // when status.value equals its key.
                            listOf("try", "repeat", "avoid").forEach { value ->
                                FilterChip(
                                    status.value == value,
                                    onClick = {
                                        if (productDetailCommit(saveEdits, save, rating, status, experienced, ratingDirty, remembered, nextStatus = value, fields = setOf("status"))) {
                                            // status.value is set only after the commit returns
                                            // true. The new value goes in as nextStatus so the
                                            // commit sees it before the state changes.
                                            status.value = value
                                        }
                                    },
                                    { Text(productText(value)) }
                                )
                            }
                        }
                        // Picking a star only updates local state and sets ratingDirty. Nothing is
                        // saved until Save or a chip commit runs.
                        Stars(rating.intValue) {
                            rating.intValue = it
                            ratingDirty.value = true
                        }
                        // The commit result is ignored here, so a failed save leaves the edited
                        // values on screen.
                        Button(onClick = {
                            productDetailCommit(saveEdits, save, rating, status, experienced, ratingDirty, remembered)
                        }) { Text(productText("save")) }
                        val publicRating = rating.intValue
                        // Sharing is enabled only for ratings 1 to 5. For example, 0 disables it
                        // and 3 enables it. The click reads rating.intValue at tap time.
                        TextButton(
                            onClick = { publish(rating.intValue) },
                            enabled = publicRating in 1..5
                        ) { Text(productText("share")) }
                    }
                    else -> ProductValue(product, key)
                }
            }
        }
    }
}
