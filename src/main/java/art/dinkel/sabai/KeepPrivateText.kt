/*
 * Shows the localized keep-private label in a row, looked up from the current language value.
 */
package art.dinkel.sabai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.KeepPrivateText(language: MutableState<String>) {
    Text(SabaiCopy.text("keepPrivate", language.value))
}
