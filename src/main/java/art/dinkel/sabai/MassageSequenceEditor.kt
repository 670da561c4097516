/*
 * Edits an ordered list of massage steps, each a region plus the side the person lies on. The
 * editor keeps no copy of the list: each button builds the next list with MassageSequence and
 * passes it to onChange, and the caller's new steps arrive on recomposition. Its own saveable
 * state is the current side, whether the full region list is open and whether the clear dialog is
 * up. The side follows the sequence, because turning over and undo set it from the new last step.
 */
package art.dinkel.sabai

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Body-region sequence editor. Every action hands the whole new list to onChange; the person's
 * current side is the view new steps are added in, and turning over adds a step and flips it.
 */
@Composable
fun MassageSequenceEditor(steps: List<MassageStep>, onChange: (List<MassageStep>) -> Unit, onOptIn: () -> Unit) {
    val language = LocalProductLanguage.current
    fun label(key: String) = MassageLabels.text(key, language)
    // Opening an existing sequence continues on the side of its last step; an empty one starts on
    // the first view.
    var view by rememberSaveable { mutableStateOf(steps.lastOrNull()?.view ?: MassageSequence.views.first()) }
    var showList by rememberSaveable { mutableStateOf(false) }
    var confirmClear by rememberSaveable { mutableStateOf(false) }
    // At the limit add would drop the step silently, so the region buttons are disabled instead.
    val canAdd = steps.size < MassageSequence.MAX_STEPS
    // Reads view when clicked, so a step takes whichever side chip is selected at that moment.
    val add = { region: String -> onChange(MassageSequence.add(steps, MassageStep(region, view))) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label("title"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(label("hint"), style = MaterialTheme.typography.bodySmall)
        Text(label("private"), style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Picking a side only changes where new steps go; it adds no step.
            MassageSequence.views.forEach { side -> FilterChip(view == side, { view = side }, { Text(label(side)) }) }
        }
        Text(label("inspect"), style = MaterialTheme.typography.bodySmall)
        // The table, head up: on the back the person's left is on the left, on the front on the right.
        val regions = MassageSequence.primaryRegions(view)
        // For the back, sided("arm") gives left_arm then right_arm; for any other view right_arm
        // comes first.
        fun sided(part: String) = if (view == "back") listOf("left_$part", "right_$part") else listOf("right_$part", "left_$part")
        // Regions in this list are drawn in their own rows; every other primary region lands in
        // the middle row.
        val limbs = listOf("head") + sided("arm") + sided("hand") + sided("leg")
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf(listOf("head"), sided("arm"), regions.filterNot { it in limbs }, sided("hand"), sided("leg")).forEach { row ->
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only regions the view offers are drawn, so each row shows just the limbs
                        // present in primaryRegions, and a row with none draws nothing.
                        row.filter { it in regions }.forEach { region -> OutlinedButton({ add(region) }, enabled = canAdd) { Text(label(region)) } }
                    }
                }
            }
        }
        // The view jumps to the side of the last step that turn returns, so the next region is
        // added on the new side.
        OutlinedButton({ val next = MassageSequence.turn(steps, view); view = next.last().view; onChange(next) }, Modifier.fillMaxWidth(), enabled = canAdd) { Text(label("turn_over")) }
        TextButton({ showList = !showList }) { Text(label("regions")) }
        // turn_over is left out here, so it is added only by the turn button, which also moves the
        // view.
        if (showList) MassageSequence.regionIds.filter { it != "turn_over" }.forEach { region -> TextButton({ add(region) }, enabled = canAdd) { Text(label(region)) } }
        if (!canAdd) Text(label("limit"), color = MaterialTheme.colorScheme.error)
        Text("${steps.size}/${MassageSequence.MAX_STEPS} ${label("steps")}", style = MaterialTheme.typography.labelMedium)
        if (steps.isEmpty()) Text(label("empty"), style = MaterialTheme.typography.bodySmall)
        steps.forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${index + 1}. ${label(step.regionId)} · ${label(step.view)}", Modifier.weight(1f))
                // Up is disabled on the first step and down on the last, so move is never asked to
                // leave the list.
                IconButton({ onChange(MassageSequence.move(steps, index, index - 1)) }, enabled = index > 0) { Icon(Icons.Rounded.KeyboardArrowUp, label("up")) }
                IconButton({ onChange(MassageSequence.move(steps, index, index + 1)) }, enabled = index < steps.lastIndex) { Icon(Icons.Rounded.KeyboardArrowDown, label("down")) }
                // Deleting leaves the view unchanged, even when the removed step was a turn.
                IconButton({ onChange(MassageSequence.delete(steps, index)) }) { Icon(Icons.Rounded.Delete, label("delete")) }
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Undoing a turn puts the person back on the side they lay on before it.
            TextButton({ val next = MassageSequence.undo(steps); view = next.lastOrNull()?.view ?: view; onChange(next) }, enabled = steps.isNotEmpty()) { Text(label("undo")) }
            TextButton({ confirmClear = true }, enabled = steps.isNotEmpty()) { Text(label("clear")) }
        }
        TextButton(onOptIn) { Text(privateText(language, "entry")) }
    }
    // Confirming replaces the list with an empty one; tapping outside or cancel only closes the
    // dialog. The view stays as it was.
    if (confirmClear) AlertDialog({ confirmClear = false },
        confirmButton = { TextButton({ confirmClear = false; onChange(emptyList()) }) { Text(label("clear")) } },
        dismissButton = { TextButton({ confirmClear = false }) { Text(label("cancel")) } },
        title = { Text(label("clearTitle")) })
}
