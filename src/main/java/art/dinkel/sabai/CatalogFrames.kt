/*
 * Writes and reads an encrypted catalog file: a 32-byte header, then AES-GCM frames of type 0
 * (metadata), 1 (one product each) and 2 (a trailer with the product count). read verifies every
 * frame once, recording product offsets and id/barcode positions. It then returns a list that
 * decrypts products on demand from the still-open file.
 */
package art.dinkel.sabai

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.collections.AbstractList
import org.json.JSONObject

object CatalogFrames {
  private val magic = "SABAI-CATALOG-03".toByteArray(Charsets.US_ASCII)
  private const val MAX_FRAME = 1024 * 1024
  private const val MAX_PRODUCTS = 100_000

  // Additional authenticated data binds each frame to the file header, its position, type and length.
  private fun aad(header: ByteArray, index: Int, type: Int, length: Int): ByteArray =
    header + ByteBuffer.allocate(12).putInt(index).putInt(type).putInt(length).array()

  /**
   * A frame is a type byte, a length, a 12-byte cipher-generated IV, then the ciphertext plus its
   * 16-byte tag; a 100-byte record stores length 116, which is what open expects.
   */
  private fun seal(out: DataOutputStream, key: SecretKey, header: ByteArray, index: Int, type: Int, value: JSONObject) {
    val bytes = value.toString().toByteArray(Charsets.UTF_8)
    require(bytes.size <= MAX_FRAME - 16) { "Catalog record too large" }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key)
    cipher.updateAAD(aad(header, index, type, bytes.size + 16))
    out.writeByte(type)
    out.writeInt(bytes.size + 16)
    out.write(cipher.iv)
    out.write(cipher.doFinal(bytes))
  }

  fun write(output: OutputStream, key: SecretKey, products: Iterator<JSONObject>, fetchedAt: Long, status: JSONObject?) {
    val out = DataOutputStream(output.buffered())
    // The random half of the header makes each file's AAD distinct, so frames cannot be spliced
    // between files encrypted with the same key.
    val header = magic + ByteArray(16).also { SecureRandom().nextBytes(it) }
    out.write(header)
    seal(out, key, header, 0, 0, JSONObject().put("fetchedAt", fetchedAt).put("status", status))
    var count = 0
    val ids = HashSet<String>()
    while (products.hasNext()) {
      val product = products.next()
      validate(product, ids)
      require(++count <= MAX_PRODUCTS)
      // Products take indices 1..count; with three products the trailer is index 4 and carries
      // count 3.
      seal(out, key, header, count, 1, product)
    }
    require(count > 0) { "Empty catalog" }
    seal(out, key, header, count + 1, 2, JSONObject().put("count", count))
    out.flush()
  }

  private fun validate(p: JSONObject, ids: MutableSet<String>) {
    val id = p.optString("id")
    // Rejects a blank id or name, and an id already added to ids during this write or read.
    require(id.isNotBlank() && p.optString("name").isNotBlank() && ids.add(id)) { "Invalid/duplicate catalog record" }
  }

  private fun open(file: RandomAccessFile, key: SecretKey, header: ByteArray, index: Int): Pair<Int, JSONObject> {
    val type = file.readUnsignedByte()
    val length = file.readInt()
    // Checked before allocating, so a corrupted length cannot request more than MAX_FRAME bytes;
    // 16 is the tag alone.
    require(type in 0..2 && length in 16..MAX_FRAME)
    val iv = ByteArray(12)
    file.readFully(iv)
    val body = ByteArray(length)
    file.readFully(body)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
    cipher.updateAAD(aad(header, index, type, length))
    // doFinal throws if the tag, header, index, type or length do not match.
    val text = String(cipher.doFinal(body), Charsets.UTF_8)
    return type to JSONObject(text)
  }

  // On success the file stays open: the returned product list decrypts records lazily from it.
  fun read(path: File, key: SecretKey): CatalogSnapshot? {
    val file = RandomAccessFile(path, "r")
    try {
      if (file.length() < 32) {
        file.close()
        return null
      }
      val header = ByteArray(32)
      file.readFully(header)
      if (!header.copyOfRange(0, 16).contentEquals(magic)) {
        file.close()
        return null
      }
      val meta = open(file, key, header, 0)
      require(meta.first == 0)
      val offsets = ArrayList<Long>()
      val ids = HashSet<String>()
      val byId = HashMap<String, Int>()
      val byBarcode = HashMap<String, Int>()
      val barcodePattern = Regex("[0-9]{8,14}")
      while (true) {
        val offset = file.filePointer
        val frame = open(file, key, header, offsets.size + 1)
        if (frame.first == 2) {
          // The trailer must follow at least one product, agree with the number scanned and end
          // exactly at the end of the file, so truncated or appended data is rejected.
          require(offsets.isNotEmpty() && frame.second.getInt("count") == offsets.size && file.filePointer == file.length())
          val list = object : AbstractList<JSONObject>() {
            override val size = offsets.size
            // An access-ordered map that evicts beyond 64 entries keeps the most recently read
            // records.
            private val recent = object : LinkedHashMap<Int, JSONObject>(64, 0.75f, true) {
              override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, JSONObject>?) = size > 64
            }
            // Locks the shared file because seek and read move its single pointer; a cache miss
            // re-decrypts the frame at its recorded offset with the same index used during the
            // scan.
            override fun get(index: Int): JSONObject = synchronized(file) {
              require(index in 0 until offsets.size)
              recent[index] ?: run { file.seek(offsets[index]); open(file, key, header, index + 1).second.also { recent[index] = it } }
            }
          }
          // The maps built during the scan are passed as verified, so the index does not need the
          // product list.
          return CatalogSnapshot(list, meta.second.getLong("fetchedAt"), meta.second.optJSONObject("status"), CatalogIdentityIndex(emptyList(), byId, byBarcode))
        }
        require(frame.first == 1 && offsets.size < MAX_PRODUCTS)
        validate(frame.second, ids)
        byId[frame.second.getString("id")] = offsets.size
        // Only barcodes of 8 to 14 digits are indexed, and the first product with a given barcode
        // keeps it.
        frame.second.opt("barcode").let { if (it is String && barcodePattern.matches(it)) byBarcode.putIfAbsent(it, offsets.size) }
        offsets.add(offset)
      }
    } catch (e: Throwable) {
      file.close()
      throw e
    }
  }
}
