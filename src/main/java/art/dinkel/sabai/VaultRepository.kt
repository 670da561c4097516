/*
 * Keeps the encrypted journal root in vault.bin; instances are built only through load, which
 * opens the key and reads the file once. snapshot rereads the file and hands out a copy. commit
 * rereads the file, applies the change, seals it, writes it atomically and then updates the cached
 * root, all under one lock shared by every instance.
 */
package art.dinkel.sabai

import android.content.Context
import java.io.File
import javax.crypto.SecretKey
import org.json.JSONObject

/**
 * The private journal root {saved, visits, studioPlans, published, …}, AES-GCM encrypted in one
 * file. A vault that cannot be opened keeps its failure and is never written.
 */
class VaultRepository private constructor(
    private val file: File,
    private val key: SecretKey?,
    val failure: Throwable?,
) {
    private var root = JSONObject()

    private fun read(): JSONObject =
        if (file.exists()) JSONObject(String(Vault.open(key!!, file.readBytes()), Charsets.UTF_8)) else JSONObject()

    /**
     * Read again from the file, so a change committed through another repository shows here too.
     */
    fun snapshot(): JSONObject = synchronized(lock) {
        runCatching { root = read() }
        // If the file cannot be read or opened, the previous root stays; the toString round trip
        // gives the caller a deep copy it may change.
        JSONObject(root.toString())
    }

    /**
     * Applies next to a copy of the stored root and writes it; on any failure the stored file
     * stays as it was and false is returned.
     */
    fun commit(
        next: (JSONObject) -> Unit,
        onSuccess: (JSONObject) -> Unit,
        onFailure: (Throwable) -> Unit,
    ): Boolean {
        val result = synchronized(lock) {
            runCatching {
                check(failure == null) { "Vault not open" }
                // The change is applied to a fresh read of the file, not to the cached root.
                val draft = read().also(next)
                Vault.writeAtomically(file) { it.write(Vault.seal(key!!, draft.toString().toByteArray(Charsets.UTF_8))) }
                root = draft
                JSONObject(draft.toString())
            }
        }
        // The callbacks run after the lock is released.
        result.onSuccess(onSuccess).onFailure(onFailure)
        return result.isSuccess
    }

    companion object {
        private val lock = Any()

        fun load(context: Context): VaultRepository {
            val file = File(context.filesDir, "vault.bin")
            // Any failure in loading the key or in the first read, such as a tag that does not
            // verify, yields a repository that keeps the Throwable and has a null key, so every
            // commit on it returns false.
            return runCatching {
                // A stored vault whose key is gone fails instead of getting a new key.
                VaultRepository(file, Vault.key(context, "vault.key", create = !file.exists()), null)
                    .also { it.root = it.read() }
            }.getOrElse { VaultRepository(file, null, it) }
        }
    }
}
