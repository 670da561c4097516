/*
 * Builds an Api whose token reader and writer keep the device token sealed in device.token.
 */
package art.dinkel.sabai

import android.content.Context
import java.io.File

/**
 * The app's Api with its device token sealed in the app's private files. An unreadable token
 * counts as none, so Api asks /api/device for a new one.
 */
object DeviceVault {
    fun api(context: Context): Api {
        val file = File(context.filesDir, "device.token")
        val vault = Vault(context)
        // Token writes lock the DeviceVault object, so writes from every Api built here are
        // serialized, and each write replaces the file atomically.
        return Api(
            { runCatching { vault.openState(file.readText()) }.getOrDefault("") },
            { token -> synchronized(this) { Vault.writeAtomically(file) { it.write(vault.sealState(token).toByteArray()) } } },
        )
    }
}
