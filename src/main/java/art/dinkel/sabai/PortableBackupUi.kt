/*
 * Builds the screen for password-protected portable backups: exporting the given data to a JSON
 * document, and importing one through open, decrypt, preview and confirm steps.
 * PortableBackupPanel keeps all state in remembered MutableStates and passes plain values and
 * callbacks to the stateless PortableBackupForm. Each action sets mode and busy and stores its
 * coroutine in job, so clear can cancel it and wipe secrets. Export has two stages: a coroutine
 * prepares the text in output, then the create-document callback takes that text and writes it
 * with saveBackup.
 */
package art.dinkel.sabai

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PortableBackupPanel(
    data: JSONObject,
    onMerge: suspend (JSONObject) -> Unit,
    language: String = LocalProductLanguage.current,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // pass and repeat hold the typed password and its confirmation; clear and each submit set both
    // back to an empty string.
    val pass = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    val encrypted = remember { mutableStateOf<String?>(null) }
    val output = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val job = remember { mutableStateOf<Job?>(null) }
    // mode names the kind of work shown by the progress indicator, and is read only while busy is
    // true.
    val mode = remember { mutableStateOf("backupRead") }
    // On ON_STOP, running work is cancelled and the password, loaded file and preview are wiped.
    // output is left out, so text waiting for the create-document callback survives the stop.
    // Leaving composition wipes everything, including output.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) clear(job, pass, repeat, encrypted, preview, busy)
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            clear(job, pass, repeat, encrypted, preview, busy)
            output.value = null
        }
    }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val cipher = output.value
        // output is read once and then nulled, so a prepared backup can be written at most once. A
        // cancelled picker (null uri) or no pending text resets the panel instead.
        output.value = null
        if (uri == null || cipher == null) clear(job, pass, repeat, encrypted, preview, busy)
        else {
            mode.value = "export"
            busy.value = true
            job.value = scope.launch {
                saveBackup(context, uri, cipher, language, message, busy)
            }
        }
    }
    val openLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        clear(job, pass, repeat, encrypted, preview, busy)
        if (uri != null) {
            mode.value = "backupRead"
            busy.value = true
            job.value = scope.launch {
                openBackup(context, uri, encrypted, language, message, busy)
            }
        }
    }
    // hasFile is true exactly when encrypted holds the text of an opened file.
    PortableBackupForm(
        pass = pass.value,
        repeat = repeat.value,
        onPass = { pass.value = it },
        onRepeat = { repeat.value = it },
        map = preview.value?.let { PortableBackup.preview(data, it) },
        busy = busy.value,
        hasFile = encrypted.value != null,
        message = message.value,
        language = language,
        onSave = {
            val chars = pass.value.toCharArray()
            pass.value = ""
            repeat.value = ""
            mode.value = "encrypt"
            busy.value = true
            message.value = ""
            job.value = scope.launch {
                exportPortableBackup(exportLauncher, chars, data, output, language, message, busy)
            }
        },
        onOpen = {
            message.value = ""
            openLauncher.launch(
                arrayOf(
                    "application/json",
                    "application/octet-stream",
                    "*/*",
                ),
            )
        },
        onDecrypt = {
            val chars = pass.value.toCharArray()
            val encryptedText = encrypted.value
            pass.value = ""
            repeat.value = ""
            mode.value = "decrypt"
            busy.value = true
            message.value = ""
            job.value = scope.launch {
                decryptPortableBackupPreview(chars, encryptedText, preview, encrypted, language, message, busy)
            }
        },
        onConfirm = {
            val merge = preview.value
            if (merge != null) {
                mode.value = "import"
                busy.value = true
                job.value = scope.launch {
                    mergePortableBackupImport(onMerge, merge, preview, pass, repeat, language, message, busy)
                }
            }
        },
        onCancel = {
            clear(job, pass, repeat, encrypted, preview, busy)
            output.value = null
            message.value = ""
        },
        work = if (busy.value) QuietWork(mode.value) else null,
    )
}

/**
 * clear cancels and forgets the job, wipes both password fields, the loaded file text and the
 * preview, and resets busy. It leaves output, message and mode unchanged.
 */
internal fun clear(
    job: MutableState<Job?>,
    pass: MutableState<String>,
    repeat: MutableState<String>,
    encrypted: MutableState<String?>,
    preview: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
) {
    job.value?.cancel()
    job.value = null
    pass.value = ""; repeat.value = ""; encrypted.value = null; preview.value = null; busy.value = false
}

private fun copy(language: String, key: String) =
    PortableBackupCopy.text(key, language)

@Composable
fun PortableBackupForm(
    pass: String,
    repeat: String,
    onPass: (String) -> Unit,
    onRepeat: (String) -> Unit,
    map: Map<String, PortableBackup.Counts>?,
    busy: Boolean,
    hasFile: Boolean,
    message: String,
    language: String,
    onSave: () -> Unit,
    onOpen: () -> Unit,
    onDecrypt: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    work: QuietWork? = null,
) = Card(Modifier.fillMaxWidth()) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(copy(language, "title"), style = MaterialTheme.typography.titleLarge)
        Text(copy(language, "info"))
        Text(copy(language, "strong"))
        // map is null until a file has been decrypted. Until then the form shows the password
        // fields; afterwards it shows the preview and the confirm button.
        if (map == null) {
            OutlinedTextField(
                pass,
                { if (it.length <= 1024) onPass(it) },
                enabled = !busy,
                label = { Text(copy(language, "password")) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            OutlinedTextField(
                repeat,
                { if (it.length <= 1024) onRepeat(it) },
                enabled = !busy,
                label = { Text(copy(language, "repeat")) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // Export needs at least 12 characters and an exact match with the confirmation. An
            // 11-character password, or 12 characters with a different repeat, keeps the button
            // disabled.
            Button(onSave, enabled = !busy && pass.length >= 12 && pass == repeat) {
                Text(copy(language, "export"))
            }
            OutlinedButton(onOpen, enabled = !busy) { Text(copy(language, "load")) }
            // Decrypt needs a loaded file and any non-empty password; the repeat field is not
            // checked here.
            Button(onDecrypt, enabled = !busy && hasFile && pass.isNotEmpty()) {
                Text(copy(language, "decrypt"))
            }
        } else {
            Text(copy(language, "preview"))
            map.forEach { (key, counts) ->
                Text("${copy(language, key)}: ${counts.added} / ${counts.conflicting}")
            }
            Button(onConfirm, enabled = !busy) { Text(copy(language, "confirm")) }
        }
        // Cancel stays enabled even while busy, so it can stop work in progress.
        TextButton(onCancel) { Text(copy(language, "cancel")) }
        // If busy is true but no work was passed, the indicator falls back to the "backupRead"
        // kind.
        if (busy) QuietProgress(work ?: QuietWork("backupRead"), language)
        if (message.isNotEmpty())
            Text(message)
    }
}
