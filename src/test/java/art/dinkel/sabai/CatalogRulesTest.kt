/*
 * Unit checks for the rules under the catalogue: the encrypted frame file format, staleness,
 * parsing and categories, the repository's load and refresh fallbacks, the search index and the
 * barcode lookup order. Products come from p and are compared by the order of their ids. The
 * repository is built from plain lambdas, so each test decides what the cache, the download, the
 * status call and the clock return, and counts or records the calls it cares about.
 */
package art.dinkel.sabai

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the catalogue and barcode jobs (Robolectric only for org.json). */
@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    /**
     * A fixed 32-byte AES key holding the bytes 0 to 31, so a written file can be read back and a
     * different key can be told apart.
     */
    private val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")

    /**
     * Every product gets an id and the name "N" plus that id, then the extra pairs; put replaces,
     * so an extra "name" overrides the default.
     */
    private fun p(id: String, vararg extra: Pair<String, Any>) =
        JSONObject().put("id", id).put("name", "N$id").apply { extra.forEach { put(it.first, it.second) } }

    private fun ids(list: List<JSONObject>) = list.map { it.getString("id") }

    /**
     * Passes when the block throws any Exception, subclasses included.
     */
    private fun fails(block: () -> Unit) { assertThrows(Exception::class.java) { block() } }

    @Test
    fun catalogFramesRoundTripAndRejectForeignTamperedOrTruncatedFiles() {
        val file = File.createTempFile("catalog", ".bin").apply { deleteOnExit() }
        // a and b share a barcode and c carries "123", so both barcode rules are exercised by one
        // file.
        val products = listOf(p("a", "barcode" to "12345678"), p("b", "barcode" to "12345678"), p("c", "barcode" to "123"))
        file.outputStream().use { CatalogFrames.write(it, key, products.iterator(), 42, JSONObject().put("complete", true)) }
        val read = CatalogFrames.read(file, key)!!
        assertEquals(listOf("a", "b", "c"), ids(read.products))
        assertEquals(42L, read.fetchedAt)
        assertTrue(read.status!!.getBoolean("complete"))
        // The first product keeps a barcode; an invalid one is not indexed.
        assertEquals(mapOf("12345678" to 0), read.identities!!.barcodes)
        // The ids map gives each id its list position, so c is at 2.
        assertEquals(2, read.identities!!.ids["c"])

        val bytes = file.readBytes()
        // Start offsets of all frames: the first begins at 32, after a header, and each next one
        // 17 bytes plus the body length later, that length being the big-endian int one byte into
        // the frame. frames[1] to frames[3] hold products a, b and c, and the last offset is the
        // trailer.
        val frames = generateSequence(32) { it + 17 + ByteBuffer.wrap(bytes, it + 1, 4).int }.takeWhile { it < bytes.size }.toList()
        // Overwrites the temp file with the given bytes and reads it with the given key, so each
        // case starts from its own content.
        fun readBytes(value: ByteArray, with: javax.crypto.SecretKey = key): CatalogSnapshot? {
            file.writeBytes(value)
            return CatalogFrames.read(file, with)
        }
        // A file too short for the header and a zeroed file are not recognised at all, so read
        // returns null instead of throwing.
        assertNull(readBytes(bytes.copyOf(20)))
        assertNull(readBytes(ByteArray(bytes.size)))
        // A different key and a changed last byte both throw: a recognised file that fails its
        // check is an error, not a missing cache.
        fails { readBytes(bytes, SecretKeySpec(ByteArray(32), "AES")) }
        fails { readBytes(bytes.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }) }
        // Cut at a frame boundary: the trailer is missing.
        fails { readBytes(bytes.copyOf(frames.last())) }
        // Product frames 1 and 2 have the same length; swapped, their positions no longer match.
        val swapped = bytes.copyOfRange(0, frames[1]) + bytes.copyOfRange(frames[2], frames[3]) +
            bytes.copyOfRange(frames[1], frames[2]) + bytes.copyOfRange(frames[3], bytes.size)
        fails { readBytes(swapped) }
        // A product changed after indexing fails when it is read.
        val lazy = readBytes(bytes)!!
        // One byte 20 bytes into c's frame is overwritten after the snapshot was opened; the
        // earlier read did not notice, because a product body is checked only when that element is
        // fetched.
        RandomAccessFile(file, "rw").use { it.seek(frames[3] + 20L); it.write(0) }
        fails { lazy.products[2] }

        // Writing refuses duplicate ids, an empty list and a blank name, the same inputs parse
        // rejects.
        fails { CatalogFrames.write(ByteArrayOutputStream(), key, listOf(p("a"), p("a")).iterator(), 1, null) }
        fails { CatalogFrames.write(ByteArrayOutputStream(), key, emptyList<JSONObject>().iterator(), 1, null) }
        fails { CatalogFrames.write(ByteArrayOutputStream(), key, listOf(p("a").put("name", " ")).iterator(), 1, null) }
    }

    @Test
    fun catalogRulesStaleParseAndCategory() {
        val six = CatalogRules.STALE_MS
        // fetchedAt 0 is always stale, and so is a time after now; with fetchedAt 1 the age at now
        // = STALE_MS is STALE_MS - 1 and still fresh, while at 1 + STALE_MS the age reaches
        // STALE_MS and counts as stale.
        assertTrue(CatalogRules.stale(0, 1))
        assertTrue(CatalogRules.stale(100, 99))
        assertTrue(CatalogRules.stale(1, 1 + six))
        assertFalse(CatalogRules.stale(1, six))
        assertEquals(listOf("a", "b"), ids(CatalogRules.parse("""[{"id":"a","name":"A"},{"id":"b","name":"B"}]""")))
        // An empty array, an object, a product without a name and a duplicate id each make parse
        // throw instead of returning a partial list.
        listOf("[]", "{}", """[{"id":"a"}]""", """[{"id":"a","name":"A"},{"id":"a","name":"B"}]""").forEach { fails { CatalogRules.parse(it) } }
        // Categories outside the known set fall into "other".
        assertEquals("other", CatalogRules.category(p("x", "category" to "toys")))
        assertEquals("drinks", CatalogRules.category(p("x", "category" to "drinks")))
    }

    @Test
    fun repositoryLoadFallsBackInOrder() {
        val complete = CatalogSnapshot(listOf(p("c")), 5, JSONObject().put("complete", true))
        val partial = CatalogSnapshot(listOf(p("p")), 5)
        val bundled = CatalogSnapshot(listOf(p("b")))
        // The third argument supplies the last-resort products "s"; the fourth and fifth throw, so
        // a load that succeeds never called them.
        fun load(read: () -> CatalogSnapshot, bundle: (() -> CatalogSnapshot?)?) =
            CatalogRepository(read, {}, { listOf(p("s")) }, { error("no") }, { error("no") }, bundled = bundle).load()
        // A complete cache beats the bundle; a cache without status counts as partial and loses to
        // the bundle, as does a cache that throws; with no bundle, whether the function returns
        // null or is absent, the partial cache stays.
        assertSame(complete, load({ complete }, { bundled }))
        assertSame(bundled, load({ partial }, { bundled }))
        assertSame(bundled, load({ error("broken cache") }, { bundled }))
        assertSame(partial, load({ partial }, { null }))
        assertSame(partial, load({ partial }, null))
        // With neither cache nor bundle the fallback list is used and marked stale, so the next
        // refresh downloads.
        load({ error("broken cache") }, { null }).let {
            assertEquals(listOf("s"), ids(it.products))
            assertTrue(CatalogRules.stale(it.fetchedAt, System.currentTimeMillis()))
        }
    }

    @Test
    fun repositoryRefreshesOnlyStaleCatalogsAndKeepsTheOldOneOnBadData() {
        val now = 10 * CatalogRules.STALE_MS
        val stale = CatalogSnapshot(listOf(p("o")), 1)
        var written: CatalogSnapshot? = null
        var fetched = 0
        // In order: a read that throws, a write that records into written, an empty fallback, a
        // download that counts calls into fetched and returns body, the status call, a clock fixed
        // at now and the optional stream builder.
        fun repository(body: String, status: () -> String = { error("status down") }, stream: ((Long, JSONObject?) -> CatalogSnapshot)? = null) =
            CatalogRepository({ error("no") }, { written = it }, { emptyList() }, { fetched++; body }, status, { now }, stream)
        // Fetched one millisecond before now, this snapshot is fresh and comes back as the same
        // object without a download.
        val fresh = CatalogSnapshot(listOf(p("o")), now - 1)
        assertSame(fresh, repository("[]").refresh(fresh))
        assertEquals(0, fetched)
        // A failing status call does not stop the download.
        val next = repository("""[{"id":"n","name":"N"}]""").refresh(stale)
        assertEquals(listOf("n"), ids(next.products))
        assertEquals(now, next.fetchedAt)
        assertNull(next.status)
        assertSame(next, written)
        written = null
        // A body that parse rejects makes refresh throw and leaves nothing written, so the caller
        // keeps its stale snapshot.
        fails { repository("[]").refresh(stale) }
        assertNull(written)
        // The stream path gets the time and the status, and nothing is fetched or written here.
        val streamed = repository("", { """{"count":3}""" }) { at, status -> CatalogSnapshot(listOf(p("s")), at, status) }.refresh(stale)
        assertEquals(3, streamed.status!!.getInt("count"))
        assertEquals(now, streamed.fetchedAt)
        // The count stays at the two earlier downloads.
        assertEquals(2, fetched)
        assertNull(written)
    }

    @Test
    fun catalogIndexSearchesNamesTranslationsBarcodesAndCategories() {
        // Product 1 matches tea by brand and by its German name, 2 by description and barcode, and
        // 3 only by category, which maps to other.
        val index = CatalogIndex(listOf(
            p("1", "category" to "drinks", "brand" to "Green Tea", "translations" to JSONObject().put("de", JSONObject().put("name", "Grüner Tee"))),
            p("2", "category" to "sweet", "description" to "Tea cake", "barcode" to "88512345"),
            p("3", "category" to "toys"),
        ))
        fun search(category: String, query: String) = ids(index.search(category, query))
        // Matching ignores case, a category narrows it, an en dash matches the space in the brand,
        // a barcode matches by prefix, and an empty query with no category keeps every product in
        // order. A query of only apostrophes matches nothing, and the category filter holds even
        // when the query matches another category.
        assertEquals(listOf("1", "2"), search("", "TEA"))
        assertEquals(listOf("1"), search("drinks", "tea"))
        assertEquals(listOf("1"), search("", "grüner"))
        assertEquals(listOf("1"), search("", "green–tea"))
        assertEquals(listOf("2"), search("", "8851"))
        assertEquals(listOf("3"), search("other", ""))
        assertEquals(listOf("1", "2", "3"), search("", ""))
        assertEquals(emptyList<String>(), search("", "’'"))
        assertEquals(emptyList<String>(), search("sweet", "grüner"))
    }

    @Test
    fun barcodeLookupPrefersLocalThenServerAndTellsUnavailableFromNoMatch() {
        runBlocking {
            val local = p("l")
            val remote = p("r")
            var asked = 0
            // The local list wins and remote is never asked; remote comes next; an empty remote
            // answer is NoMatch and a thrown error is Unavailable, so the screen can tell offline
            // from unknown.
            assertEquals(BarcodeResult.Found(local), BarcodeLookup.lookup("12345678", listOf(local)) { asked++; listOf(remote) })
            assertEquals(0, asked)
            assertEquals(BarcodeResult.Found(remote), BarcodeLookup.lookup("12345678", emptyList()) { listOf(remote) })
            assertEquals(BarcodeResult.NoMatch, BarcodeLookup.lookup("12345678", emptyList()) { emptyList() })
            assertEquals(BarcodeResult.Unavailable, BarcodeLookup.lookup("12345678", emptyList()) { error("offline") })
        }
    }
}
