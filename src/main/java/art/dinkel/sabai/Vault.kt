/*
 * Encrypts and decrypts strings with AES-GCM under a 32-byte key stored as a file in the app's
 * files directory. Sealed text is Base64 of the IV plus the ciphertext, and openState reverses it;
 * VaultRepository uses the same companion helpers. One lock guards every key read and key
 * creation.
 */
package art.dinkel.sabai

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals saved-instance state with AES-GCM. The keys live in the app's private files, since the
 * Robolectric host has no AndroidKeyStore.
 */
class Vault(context: Context) {
    /**
     * The key is lazy, so the key file is read or created on the first seal or open, not when
     * Vault is built.
     */
    private val key by lazy { key(context, "state.key") }

    fun sealState(value: String): String =
        Base64.encodeToString(seal(key, value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    fun openState(value: String): String =
        String(open(key, Base64.decode(value, Base64.NO_WRAP)), Charsets.UTF_8)

    companion object {
        private val lock = Any()

        // Without create, a missing key throws instead of being replaced by a new one.
        internal fun key(context: Context, name: String, create: Boolean = true): SecretKey = synchronized(lock) {
            val file = File(context.filesDir, name)
            if (!file.exists()) {
                check(create) { "Key missing" }
                // A new key is 32 random bytes, written atomically so a crash never leaves a short
                // key file.
                writeAtomically(file) { it.write(ByteArray(32).also(SecureRandom()::nextBytes)) }
            }
            // Any key file that is not exactly 32 bytes long fails the require.
            SecretKeySpec(file.readBytes().also { require(it.size == 32) }, "AES")
        }

        // The output is the 12-byte IV followed by the ciphertext with its tag.
        internal fun seal(key: SecretKey, plain: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Each call uses a fresh random 12-byte IV and a 128-bit tag.
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, ByteArray(12).also(SecureRandom()::nextBytes)))
            return cipher.iv + cipher.doFinal(plain)
        }

        internal fun open(key: SecretKey, sealed: ByteArray): ByteArray {
            // 28 bytes is the 12-byte IV plus the 16-byte tag, so sealing an empty string gives
            // exactly 28 bytes; doFinal throws when the tag does not verify, for example under
            // another key.
            require(sealed.size >= 28)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
            return cipher.doFinal(sealed, 12, sealed.size - 12)
        }

        // Writes a temporary file and renames it over the target, so readers see the old or the
        // new file, never a partial one; a failed write leaves the target as it was. Callers
        // serialize writes to the same file.
        internal fun writeAtomically(file: File, write: (OutputStream) -> Unit) {
            file.parentFile?.mkdirs()
            val temp = File(file.parentFile, file.name + ".tmp")
            try {
                FileOutputStream(temp).use {
                    write(it)
                    it.flush()
                    // sync forces the bytes to disk before the rename makes them visible.
                    it.fd.sync()
                }
                check(temp.renameTo(file)) { "Could not replace ${file.name}" }
            } finally {
                // After a successful rename the temp file no longer exists; after a failure this
                // removes the partial file.
                temp.delete()
            }
        }
    }
}
