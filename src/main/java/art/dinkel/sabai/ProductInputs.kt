/*
 * Two small inputs for products: a five-star picker that reports the tapped count, and a manual
 * entry that builds a minimal product object from a typed name and passes it to open. Stars holds
 * no state, so the caller owns the rating and redraws it, while ManualProduct keeps its own open
 * flag and name.
 */
package art.dinkel.sabai

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.json.JSONObject
import java.util.UUID

/**
 * Tapping star n calls onChange(n), so values run from 1 to 5 and 0 can't be picked here. For
 * rating 3, stars 1 to 3 are filled and tinted apart from the outlined 4 and 5, and each button is
 * described by its number and the localized stars word.
 */
@Composable
fun Stars(rating: Int, onChange: (Int) -> Unit) {
    // The row scrolls so that five icon buttons still fit on narrow widths.
    Row(modifier = Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        (1..5).forEach { n -> IconButton(onClick = { onChange(n) }) { Icon(if (n <= rating) Icons.Rounded.Star else Icons.Rounded.StarBorder, "$n ${productText("stars")}", tint = if (n <= rating) Color(0xFFAD6700) else Teal) } }
    }
}

@Composable
fun ManualProduct(open: (JSONObject) -> Unit) {
    // Saveable state keeps the open flag and typed name across configuration changes.
    val opened = rememberSaveable { mutableStateOf(false) }
    val name = rememberSaveable { mutableStateOf("") }
    // Each press toggles the field; closing it keeps the typed name, which shows again on reopen.
    TextButton(onClick = { opened.value = !opened.value }) { Text("${productText("manual")}…") }
    // Control characters are removed before the cap, so 170 typed characters of which 10 are
    // newlines keep all 160 printable ones.
    if (opened.value) {
        // Strip control characters and cap the name length
        Field(productText("packName"), name.value) { name.value = it.filterNot(Char::isISOControl).take(160) }
        // Every press builds a new object with a fresh random UUID after "manual-", so opening the
        // same name twice gives two distinct ids. The button stays disabled until Rules.validName
        // accepts the name.
        Button(onClick = { open(JSONObject().put("id", "manual-${UUID.randomUUID()}").put("name", name.value).put("category", "other")) }, enabled = Rules.validName(name.value)) { Text(productText("view")) }
    }
}
