/*
 * Shows a long task's progress as a column: the localized stage text, a progress bar and, if
 * asked, a refresh hint. The column is a polite live region, so screen readers announce changes
 * without interrupting.
 */
package art.dinkel.sabai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun QuietProgress(
    work: QuietWork,
    language: String = LocalProductLanguage.current,
    visibleRefreshHelp: Boolean = false
) = Column(
    Modifier
        .fillMaxWidth()
        .semantics { liveRegion = LiveRegionMode.Polite },
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.Start
) {
    Text(QuietCopy.text(work.stage, language), style = MaterialTheme.typography.bodySmall)
    val progress = work.fraction
    // fraction is null when total is missing or not positive, or completed lies outside 0..total;
    // 5 of 4 gives an indeterminate bar.
    if (progress == null) LinearProgressIndicator(Modifier.fillMaxWidth())
    else {
        LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
        // Reached only with a non-null fraction, so completed 3 and total 4 print "3 / 4".
        Text("${work.completed} / ${work.total}", style = MaterialTheme.typography.bodySmall)
    }
    if (visibleRefreshHelp) {
        Text(QuietCopy.text("refreshHelp", language), style = MaterialTheme.typography.bodySmall)
    }
}
