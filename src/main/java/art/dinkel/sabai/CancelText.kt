/*
 * Returns row content showing the localized "cancel" text; it reads the language state inside, so
 * the label updates when the language changes.
 */
package art.dinkel.sabai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun cancelText(language: MutableState<String>): @Composable RowScope.() -> Unit = {
    Text(SabaiCopy.text("cancel", language.value))
}
