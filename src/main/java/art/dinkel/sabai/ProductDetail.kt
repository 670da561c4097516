/*
 * Draws one product's detail: image, name, brand and category, save controls, description, usage,
 * and collapsible sections that hold the rating controls. The user's rating, status and experience
 * are edited in local saveable state keyed by product id. They are written only when a save button
 * is pressed, or when a remembered product's experience chip calls save or onExperience. Each
 * save's Boolean result becomes remembered, which switches the bookmark icon, the save label and
 * the share button. The pieces are emitted straight into the caller's layout rather than wrapped
 * in a column of their own.
 */
package art.dinkel.sabai

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * The save callbacks take rating, status and experience; onExperience and onRating also take a
 * field set, which is always empty here.
 */
@Composable
fun ProductDetail(
    p: JSONObject,
    detail: JSONObject?,
    save: (Int, String, Boolean?) -> Boolean,
    publish: (Int) -> Unit,
    pendingBarcode: String = "",
    onConfirmBarcode: (Int, String, Boolean?) -> Unit = { _, _, _ -> },
    onExperience: ((Int, String, Boolean?, Set<String>) -> Boolean)? = null,
    onRating: ((Int, String, Boolean?, Set<String>) -> Boolean)? = null,
    source: PublicDetailSource? = null
) {
    // Every saveable value below is keyed by this id, so products without an id all share the key
    // "".
    val id = p.optString("id")
    val uriHandler = LocalUriHandler.current
    // language selects which localized name and category label are shown.
    val language = LocalProductLanguage.current
    // Keyed by id so a different product starts from its own stored values. A missing detail gives
    // 0, and stored values outside 0..5 are clamped, so 7 shows as 5.
    var rating by rememberSaveable(id) { mutableIntStateOf((detail?.optInt("rating") ?: 0).coerceIn(0, 5)) }
    // Only try, repeat or avoid are kept; a missing or unknown status falls back to try.
    var status by rememberSaveable(id) { mutableStateOf(detail?.optString("status")?.takeIf { it in listOf("try","repeat","avoid") } ?: "try") }
    // A product counts as remembered as soon as a detail record exists for it.
    var remembered by rememberSaveable(id) { mutableStateOf(detail != null) }
    // Experience may be true, false or null, as ProductExperience reads it from detail.
    var experience by rememberSaveable(id) { mutableStateOf(ProductExperience.value(detail)) }
    // Starts false for every product, so the save label only reads saved after a save in this
    // session with no edits since.
    var saved by rememberSaveable(id) { mutableStateOf(false) }
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), MaterialTheme.colorScheme.surface) { Box(Modifier.fillMaxWidth().height(180.dp).padding(12.dp), contentAlignment = Alignment.Center) {
        // A blank image url shows the placeholder icon; the localized name doubles as the image
        // description.
        if (p.optString("image").isNotBlank()) AsyncImage(model=p.optString("image"), contentDescription=ProductLanguage.field(p, "name", language).value, modifier=Modifier.fillMaxSize()) else Icon(Icons.Rounded.Inventory2, null, Modifier.size(64.dp), tint=Teal)
    } }
    Text(ProductLanguage.field(p, "name", language).value, fontWeight=FontWeight.Bold, style=MaterialTheme.typography.headlineSmall)
    // The pending flag from ProductLanguage adds a note under the name.
    if (ProductLanguage.field(p, "name", language).pending) Text(productText("pending"), style=MaterialTheme.typography.labelSmall)
    // A missing brand yields a leading " · " before the category label.
    Text(p.text("brand","") + " · " + ProductLanguage.categoryLabel(CatalogRules.category(p), language), color=Teal, style=MaterialTheme.typography.bodySmall)
    // When onExperience is given it replaces save entirely, and its result decides whether the
    // product shows as remembered.
    Button({ remembered = onExperience?.invoke(rating, status, experience, emptySet()) ?: save(rating, status, experience); saved = remembered }, Modifier.fillMaxWidth()) {
        // The icon follows remembered, so a failed save switches it back to the empty bookmark.
        Icon(if (remembered) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder, null)
        // Ids starting with photo- always show the confirm label, whatever the remembered state.
        Spacer(Modifier.width(8.dp)); Text(productText(if (id.startsWith("photo-")) "confirmSave" else if (remembered) "saved" else "private"))
    }
    // Shown only while a barcode is pending. onRating takes precedence over onConfirmBarcode, and
    // saved is set even though neither result is checked.
    if (pendingBarcode.isNotEmpty()) OutlinedButton({ onRating?.invoke(rating, status, experience, emptySet()) ?: onConfirmBarcode(rating, status, experience); saved = true }, Modifier.fillMaxWidth()) { Text(productText("confirmBarcode") + " · " + pendingBarcode) }
    // The description block is handed to PublicProductDescription as its content, together with
    // source.
    PublicProductDescription(p, source) {
        Text(productText("description"), fontWeight=FontWeight.Bold, style=MaterialTheme.typography.titleMedium)
        // ProductValue here uses its default for the third argument, unlike the section values
        // below, which pass false.
        ProductValue(p, "description")
    }
    Text(productText("usage"), fontWeight=FontWeight.Bold, style=MaterialTheme.typography.titleMedium)
    ProductValue(p, "usage"); ProductSourceNote(p)
    Surface(shape=RoundedCornerShape(16.dp), color=Color(0xFFFFF0CC)) { Text("") }
    // Keyed by id, so the experience question closes again when another product opens.
    var experienceExpanded by rememberSaveable(id) { mutableStateOf(false) }
    TextButton({ experienceExpanded = !experienceExpanded }) { Text("") }
    if (experienceExpanded) {
        Text(productText("experienceQuestion"), fontWeight=FontWeight.SemiBold)
        // A null choice stands for unknown. Changing the choice clears saved and is only persisted
        // at once for a product that is already remembered.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement=Arrangement.spacedBy(6.dp), verticalAlignment=Alignment.Top) { listOf(true to "experiencedYes", false to "experiencedNo", null to "experiencedUnknown").forEach { (value, label) -> FilterChip(selected=experience==value, onClick={ experience=value; saved=false; if (remembered) { remembered = onExperience?.invoke(rating,status,experience,emptySet()) ?: save(rating,status,experience); saved = remembered } }, label={ Text(productText(label)) }) } }
    }
    // Open state is kept per product and section, so each section expands on its own and collapses
    // again for a new product.
    listOf("ingredients","allergens","nutrition","source","impression").forEach { section -> var open by rememberSaveable(id, section) { mutableStateOf(false) }; Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surface) { Column(Modifier.padding(12.dp)) {
        // The arrow prefix shows the state: ⌄ when open, › when closed.
        TextButton({ open=!open }, Modifier.fillMaxWidth()) { Text((if(open)"⌄ " else "› ") + productText(section), color=Teal) }
        // Every section not listed, here impression, gets the rating controls. A source url that
        // fails to open is ignored rather than thrown.
        AnimatedVisibility(open) { Column { when(section) {
            "ingredients" -> { ProductValue(p, "ingredients", false); ProductValue(p, "additiveWarnings", false) }
            "allergens" -> ProductValue(p, "allergens", false)
            "nutrition" -> ProductValue(p, "nutrition", false)
            "source" -> { ProductValue(p, "source", false); val url=p.optString("url"); if (url.isNotBlank()) TextButton({ runCatching { uriHandler.openUri(url) } }) { Text(url) } }
            else -> Column(verticalArrangement=Arrangement.spacedBy(6.dp)) {
                // Rating 3 highlights chips 1, 2 and 3.
                Row(horizontalArrangement=Arrangement.spacedBy(6.dp)) { (1..5).forEach { star -> FilterChip(selected=rating>=star, onClick={ rating=star; saved=false }, label={ Text("$star") }) } }
                // The status chips match the three values kept on load, so a restored status
                // always lights one chip.
                Row(horizontalArrangement=Arrangement.spacedBy(6.dp)) { listOf("try","repeat","avoid").forEach { value -> FilterChip(selected=status==value, onClick={ status=value; saved=false }, label={ Text(productText(value)) }) } }
                // This label follows saved, not remembered, so after any edit it reads private
                // until the product is saved again.
                Button({ remembered = onExperience?.invoke(rating,status,experience,emptySet()) ?: save(rating,status,experience); saved = remembered }) { Text(productText(if (saved) "saved" else "private")) }
                // Publishing is offered only for a remembered product and passes the rating alone.
                if (remembered) OutlinedButton({ publish(rating) }) { Text(productText("share")) }
            }
        } } }
    } } }
}
