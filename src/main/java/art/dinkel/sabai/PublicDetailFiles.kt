/*
 * Caches raw detail JSON per product under the app cache directory and reads bundled fallback
 * details from assets. A write runs PublicDetailRules.parse first, replaces the file atomically,
 * then trims the cache; read and write share one lock.
 */
package art.dinkel.sabai

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

internal class PublicDetailFiles(context: Context) {
    private val directory = File(context.cacheDir, "public-product-details-v1")
    private val assets = context.assets
    private fun file(owner: DetailOwner) = File(directory, "${owner.id}.json")

    @Synchronized
    fun read(owner: DetailOwner): String? = file(owner).takeIf { it.isFile && it.length() <= PublicDetailRules.BODY_LIMIT }?.inputStream()?.use {
        PublicDetailRules.readBounded(it, PublicDetailRules.BODY_LIMIT)
    }

    @Synchronized
    fun write(owner: DetailOwner, raw: String) {
        // Runs before any disk access, so anything parse rejects by throwing leaves the old file
        // untouched.
        PublicDetailRules.parse(raw, owner)
        directory.mkdirs()
        val atomic = AtomicFile(file(owner))
        val stream = atomic.startWrite()
        try {
            stream.write(raw.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite drops the partial temporary file, so the previous cached copy survives.
            atomic.failWrite(stream)
            throw error
        }
        // Keep the newest 100 files within 4 MiB; older ones are evicted.
        var count = 0
        var bytes = 0L
        // Sorted newest first: with 101 files only the oldest goes, and once the running total
        // passes 4 MiB that file and every older one are deleted.
        directory.listFiles()?.filter { it.extension == "json" }?.sortedByDescending { it.lastModified() }?.forEach {
            count += 1
            bytes += it.length()
            if (count > 100 || bytes > 4L * 1024 * 1024) it.delete()
        }
    }

    fun bundled(owner: DetailOwner): String? {
        // The asset index is reread on every call; a null shard name means no bundled copy exists.
        val index = assets.open("product-details/index.json").use { JSONObject(PublicDetailRules.readBounded(it, 2 * 1024 * 1024)) }
        val shard = PublicDetailRules.shardName(index, owner.id) ?: return null
        val body = assets.open("product-details/$shard").use { PublicDetailRules.readBounded(it, PublicDetailRules.SHARD_LIMIT) }
        return PublicDetailRules.shardProduct(body, owner.id)
    }
}
