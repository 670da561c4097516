/*
 * Shows one product field in the language from LocalProductLanguage, plus the fixed note about a
 * product's source. Both read the language from the composition local, so they follow whatever
 * value an enclosing CompositionLocalProvider gives.
 */
package art.dinkel.sabai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * One product field in the chosen language, with the pending hint under untranslated source text.
 * Standing on the page it brings its own card; inside a section card pass card = false.
 */
@Composable
fun ProductValue(product: JSONObject, key: String, card: Boolean = true) {
    val language = LocalProductLanguage.current
    // field carries the text to show and whether it is still pending; the hint line appears only
    // when pending is true.
    val field = ProductLanguage.field(product, key, language)
    val content = @Composable {
        Column(Modifier.fillMaxWidth().padding(if (card) 12.dp else 0.dp)) {
            Text(field.value)
            if (field.pending) Text(ProductLanguage.text("pending", language), style = MaterialTheme.typography.bodySmall)
        }
    }
    // The same content lambda serves both cases, so the two forms differ only in the surface and
    // the 12 dp inner padding.
    if (card) Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surface) { content() } else content()
}

// The source's note: an inactive item says so, then the catalog coverage and the packaging warning.
@Composable
fun ProductSourceNote(product: JSONObject) {
    val language = LocalProductLanguage.current
    // Only whether sourceNote returns non-null matters here; its value isn't shown, and the
    // coverage and warning lines always follow.
    if (CatalogRules.sourceNote(product) != null) Text(ProductLanguage.text("inactive", language), color = MaterialTheme.colorScheme.error)
    Text(ProductLanguage.text("coverage", language), style = MaterialTheme.typography.bodySmall)
    Text(ProductLanguage.text("warning", language), style = MaterialTheme.typography.bodySmall)
}
