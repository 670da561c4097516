/*
 * Stores the catalogue as an encrypted frame file and reads it back as a CatalogSnapshot. Reads,
 * writes and refreshes share one lock held in the companion, so every CatalogCache instance
 * serializes on the same file. refresh returns the result of read, so the caller gets what
 * actually landed on disk.
 */
package art.dinkel.sabai

import android.content.Context
import java.io.File
import java.io.Reader
import org.json.JSONObject

/**
 * The catalogue cache in the CatalogFrames format; its key lives beside the vault's.
 */
class CatalogCache(private val context: Context) {
    private val file = File(context.filesDir, "catalog.bin")

    class Progress(val count: Int, val total: Int?)

    // A missing, foreign or damaged file throws; CatalogRepository then falls back.
    fun read(): CatalogSnapshot = synchronized(lock) {
        checkNotNull(CatalogFrames.read(file, Vault.key(context, "catalog.key"))) { "Not a catalog cache" }
    }

    fun write(snapshot: CatalogSnapshot) = synchronized(lock) {
        Vault.writeAtomically(file) {
            CatalogFrames.write(it, Vault.key(context, "catalog.key"), snapshot.products.iterator(), snapshot.fetchedAt, snapshot.status)
        }
    }

    /**
     * Streams the catalogue array into a new cache file, which replaces the old one only when the
     * whole stream was valid. The total is the product count the status announces, if any.
     */
    fun refresh(content: Reader, fetchedAt: Long, status: JSONObject?, onProgress: (Progress) -> Unit): CatalogSnapshot =
        synchronized(lock) {
            // A missing, zero or negative count leaves total null. With a count of 1200, progress
            // reports 500, then 1000, then 1200 at the end.
            val total = status?.optInt("count")?.takeIf { it > 0 }
            Vault.writeAtomically(file) { out ->
                CatalogStream.withProducts(content) { products ->
                    var count = 0
                    val counted = products.asSequence().onEach {
                        if (++count % 500 == 0) onProgress(Progress(count, total))
                    }.iterator()
                    CatalogFrames.write(out, Vault.key(context, "catalog.key"), counted, fetchedAt, status)
                    // This final report means a catalogue below 500 products still reports its
                    // count once.
                    onProgress(Progress(count, total))
                }
            }
            read()
        }

    private companion object {
        val lock = Any()
    }
}
