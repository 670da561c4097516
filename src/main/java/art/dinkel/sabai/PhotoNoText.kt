/*
 * Returns row content showing the localized "photoNo" text; it reads the language state inside, so
 * the label updates when the language changes.
 */
package art.dinkel.sabai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun photoNoText(language: MutableState<String>): @Composable RowScope.() -> Unit = {
    Text(SabaiCopy.text("photoNo", language.value))
}
