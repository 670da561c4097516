/*
 * Holds shared Compose building blocks: two functions used as DisposableEffect bodies that tie the
 * activity lifecycle and window security to screen state, plus a heading, a clickable tile and an
 * outlined text field. The effect functions take the DisposableEffectScope and call onDispose
 * through scope.run, so they must be invoked from inside a DisposableEffect block, and they return
 * its result.
 */
package art.dinkel.sabai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.json.JSONObject

// Clears the publish draft and the delete confirmation once the activity is stopped.
internal fun lifecycleObserverEffect(
    activity: MainActivity,
    publish: MutableState<JSONObject?>,
    confirmDelete: MutableState<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult = scope.run {
    // Only ON_STOP acts; every other lifecycle event is ignored.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            // Both are reset together so that coming back after a stop shows no stale publish draft
            // and no delete confirmation.
            publish.value = null; confirmDelete.value = false
        }
    }
    // The observer is added on each run of the effect and removed in onDispose, so one observer is
    // live per run.
    activity.lifecycle.addObserver(observer)
    // Removing the observer here keeps it from outliving the composition that created it.
    onDispose { activity.lifecycle.removeObserver(observer) }
}

// Keeps sensitive screens out of screenshots and the recents preview.
internal fun windowFlagEffect(
    activity: MainActivity,
    privacy: MutableState<Boolean>,
    visit: MutableState<JSONObject?>,
    tab: MutableIntState,
    scope: DisposableEffectScope
): DisposableEffectResult = scope.run {
    // The flag is set while the privacy screen or a visit is open, or on tabs 2 and 3, and cleared in
    // every other state, so each run leaves the window matching the current state.
    if (privacy.value || visit.value != null || tab.intValue == 3 || tab.intValue == 2) activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE) else activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    // Disposal leaves the flag as last set; only a later run of this effect changes it.
    onDispose { }
}

/**
 * Emits two Text nodes with no container, so the caller's Column or Row decides how they stack.
 */
@Composable
fun Heading(title: String, subtitle: String) {
    Text(title, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold)
    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The whole Surface is the click target, and its contentColor becomes the default color for the
 * Texts inside.
 */
@Composable
fun Tile(title: String, description: String, color: Color, onClick: () -> Unit) {
    // The 48dp minimum height keeps each tile at least a standard touch-target tall.
    Surface(onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(20.dp), color = color, contentColor = Ink) {
        // The tile has 16dp of inner padding and 8dp between the title and the description.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(description)
        }
    }
}

@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit) {
    // The field is fully controlled: it shows only the value passed in, so onChange must write
    // back to the caller's state or typed characters disappear.
    OutlinedTextField(value, onChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, shape = RoundedCornerShape(16.dp))
}
