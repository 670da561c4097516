/*
 * Builds, checks, merges and encrypts portable JSON backups that hold "saved" and "visits" arrays
 * and an optional "studioPlans" array. Any text to be parsed first passes a size and nesting
 * pre-scan in parse, then validate checks record ids and counts. encrypt derives an AES-256 key
 * from the passphrase with PBKDF2 and seals the payload with GCM, binding the header values as
 * associated data. decrypt accepts only an exact header match before it decrypts. merge appends
 * only records whose id is new, and preview counts the same split without changing anything.
 */
package art.dinkel.sabai

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object PortableBackup {
  /**
   * MAX_PLAIN limits the payload in UTF-8 bytes, while MAX_FILE limits the whole encrypted
   * document, which is larger because Base64 expands the ciphertext by about a third.
   */
  const val MAX_PLAIN = 2 * 1024 * 1024
  const val MAX_FILE = 4 * 1024 * 1024
  const val ITERATIONS = 210_000
  private val fields = listOf("saved", "visits", "studioPlans")

  /**
   * added counts incoming records whose id is new; conflicting counts those whose id already
   * exists.
   */
  data class Counts(val added: Int, val conflicting: Int)

  /**
   * Every rejection raises this same message, so a wrong passphrase and a malformed file look
   * alike to the caller.
   */
  private fun invalid(): Nothing = throw IllegalArgumentException("Backup could not be opened. Check the passphrase and supported file format.")

  // Rejects oversized input and nesting deeper than 32 levels before handing it to the JSON parser.
  private fun parse(text: String, max: Int): JSONObject {
    if (text.toByteArray(Charsets.UTF_8).size > max) invalid()
    var depth = 0
    // inString and escaped keep braces inside quoted text from counting: in {"a":"}{\"["} depth
    // only reaches 1.
    var inString = false
    var escaped = false

    for (ch in text) {
      if (inString) {
        if (escaped) {
          escaped = false
        } else if (ch == '\\') {
          escaped = true
        } else if (ch == '"') {
          inString = false
        }
        continue
      }

      when (ch) {
        '"' -> inString = true
        '{', '[' -> {
          depth += 1
          if (depth > 32) invalid()
        }
        '}', ']' -> depth -= 1
      }
    }

    return JSONObject(text)
  }

  /**
   * Studio plans are keyed by studioId and the other arrays by id; a missing or non-string key is
   * rejected.
   */
  private fun id(entry: JSONObject, field: String): String = entry.opt(if (field == "studioPlans") "studioId" else "id") as? String ?: invalid()

  fun validate(payload: JSONObject): JSONObject {
    val required = listOf("saved", "visits")
    if (required.any { payload.optJSONArray(it) == null }) invalid()
    var entries = 0

    for (field in fields) {
      // saved and visits must be arrays; studioPlans may be absent, but if present it must be an
      // array.
      if (!payload.has(field) && field == "studioPlans") continue
      val array = payload.optJSONArray(field) ?: invalid()
      // keys is reset for each field, so the same id may appear in different arrays but not twice
      // in one.
      val keys = mutableSetOf<String>()

      for (index in 0 until array.length()) {
        val entry = array.optJSONObject(index) ?: invalid()
        val key = id(entry, field)
        if (key.isBlank() || key.length > 256 || !keys.add(key)) invalid()
        // entries counts across all arrays, so 10,000 is a limit on the total record count.
        if (++entries > 10_000) invalid()
        BackupRecordValidation.validate(entry, field)
      }
    }

    return payload
  }

  fun payload(root: JSONObject): JSONObject {
    val value = JSONObject()
    // Only known fields are copied, and the copy is serialized and reparsed so the size and
    // nesting limits apply.
    fields.forEach { if (root.has(it)) value.put(it, root.get(it)) }
    return validate(parse(value.toString(), MAX_PLAIN))
  }

  fun preview(root: JSONObject, imported: JSONObject): Map<String, Counts> {
    validate(imported)
    return fields.associateWith { field ->
      val current = root.optJSONArray(field) ?: JSONArray()
      val incoming = imported.optJSONArray(field) ?: JSONArray()
      val ids = (0 until current.length()).map { id(current.getJSONObject(it), field) }.toSet()
      // With current ids {a, b} and incoming ids {b, c}, this gives Counts(1, 1).
      val conflicts = (0 until incoming.length()).count { id(incoming.getJSONObject(it), field) in ids }
      Counts(incoming.length() - conflicts, conflicts)
    }
  }

  fun merge(latest: JSONObject, imported: JSONObject): JSONObject {
    val incoming = payload(imported)
    // The round trip makes a deep copy, so latest is never changed.
    val result = JSONObject(latest.toString())

    for (field in fields) {
      if (!incoming.has(field)) continue
      // A field that exists but is not an array is rejected rather than replaced.
      if (latest.has(field) && latest.optJSONArray(field) == null) invalid()
      val existing = latest.optJSONArray(field) ?: JSONArray()
      val next = JSONArray(existing.toString())
      val ids = (0 until existing.length()).map { id(existing.getJSONObject(it), field) }.toSet()
      val records = incoming.getJSONArray(field)
      for (index in 0 until records.length()) {
        val record = records.getJSONObject(index)
        // Existing records win, and an imported record with a known id is dropped.
        if (id(record, field) !in ids) next.put(record)
      }
      result.put(field, next)
    }

    // Rechecks the combined result so the total-record and size limits still hold; it throws on
    // failure.
    payload(result)
    return result
  }

  private fun metadata(salt: String, iv: String): JSONObject =
    JSONObject()
      .put("format", "art.dinkel.sabai.private-backup")
      .put("version", 1)
      .put("kdf", "PBKDF2-HMAC-SHA256")
      .put("iterations", ITERATIONS)
      .put("cipher", "AES-256-GCM")
      .put("salt", salt)
      .put("iv", iv)

  /**
   * Any change to the iterations, salt, iv or other header values alters this data and makes the
   * GCM tag check fail.
   */
  private fun aad(header: JSONObject): ByteArray = listOf("format", "version", "kdf", "iterations", "cipher", "salt", "iv").joinToString("\n") { header.get(it).toString() }.toByteArray()

  private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

  // Accepts only canonical Base64 whose decoded length lies within min..max.
  private fun un64(value: Any?, min: Int, max: Int): ByteArray {
    val encoded = value as? String ?: invalid()
    // This is the padded Base64 length for max bytes: 16 bytes gives 24 characters and 12 bytes
    // gives 16.
    val size = (max + 2) / 3 * 4
    if (encoded.length > size || !encoded.all { it in "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=" }) invalid()
    val decoded = Base64.getDecoder().decode(encoded)
    // Re-encoding and comparing rejects non-canonical forms, such as non-zero padding bits.
    if (decoded.size !in min..max || b64(decoded) != encoded) invalid()
    return decoded
  }

  private fun key(passphrase: CharArray, salt: ByteArray): SecretKeySpec {
    if (passphrase.isEmpty() || String(passphrase).toByteArray().size > 1024) invalid()
    val spec = PBEKeySpec(passphrase, salt, ITERATIONS, 256)
    try {
      SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded.let {
        try {
          return SecretKeySpec(it, "AES")
        } finally {
          // The derived bytes are zeroed after SecretKeySpec takes its own copy.
          it.fill(0)
        }
      }
    } finally {
      spec.clearPassword()
    }
  }

  fun encrypt(root: JSONObject, passphrase: CharArray): String = safe {
    // A fresh salt and IV on each call give a new key and nonce even for the same passphrase.
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val header = metadata(b64(salt), b64(iv))
    val bytes = payload(root).toString().toByteArray()
    try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, iv))
      cipher.updateAAD(aad(header))
      // GCM appends a 16-byte tag, which is why decrypt expects at least 16 bytes.
      header.put("ciphertext", b64(cipher.doFinal(bytes))).toString()
    } finally {
      bytes.fill(0)
    }
  }

  fun decrypt(text: String, passphrase: CharArray): JSONObject = safe {
    val document = parse(text, MAX_FILE)
    if (document.keys().asSequence().toSet() != setOf("format", "version", "kdf", "iterations", "cipher", "salt", "iv", "ciphertext")) invalid()
    val header = metadata(
      document.getString("salt"),
      document.getString("iv")
    )
    // The expected header is rebuilt around the file's salt and iv, so every fixed value must
    // equal this version's constants.
    header.keys().forEach { if (document.get(it) != header.get(it)) invalid() }
    val salt = un64(document.opt("salt"), 16, 16)
    val iv = un64(document.opt("iv"), 12, 12)
    val encrypted = un64(document.opt("ciphertext"), 16, MAX_PLAIN + 16)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, iv))
    cipher.updateAAD(aad(document))
    // A wrong passphrase or altered data makes doFinal throw, and safe turns that into the generic
    // error.
    val decrypted = cipher.doFinal(encrypted)
    try {
      // A strict decoder throws on malformed UTF-8 instead of substituting characters.
      validate(parse(Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(decrypted)).toString(), MAX_PLAIN))
    } finally {
      decrypted.fill(0)
    }
  }

  private fun <T> safe(block: () -> T): T = try {
    block()
  } catch (_: Exception) {
    invalid()
  }
}
