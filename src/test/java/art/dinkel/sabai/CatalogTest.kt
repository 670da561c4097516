/*
 * Runs the products tab against the stub server and checks where the catalogue comes from and how
 * search narrows it. With the server unreachable the bundled asset stays in use and is cached with
 * fetchedAt 0, which the staleness rule always counts as stale. With the server silent the screen
 * explains that a refresh is under way, and with it answering, the catalogue becomes the served
 * list, cached with its time and status. The last test walks query, category, paging and the empty
 * state.
 */
package art.dinkel.sabai

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 and 3: the catalogue on the products tab, from the bundle, the server and the cache; then its search. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule val app = appRule()

    /**
     * Number of bundled products, which the status line and the cache must both report when the
     * server can't be reached.
     */
    private val bundled = JSONArray(File("src/main/assets/catalog-full.json").readText()).length()
    private val served = JSONObject(File("stubs/catalog.json").readText()).getJSONArray("products").objects()
    private fun status(key: String) = CatalogStatusCopy.text(key, LANGUAGE)
    /**
     * Suffix of the status line: count(12) gives " · 12 " followed by the localised items word.
     */
    private fun count(size: Int) = " · $size ${status("items")}"
    private fun product(key: String) = ProductLanguage.text(key, LANGUAGE)
    private fun search(query: String) {
        app.onAllNodesWithText(sabai("localSearch"))[0].performTextReplacement(query)
        app.waitForIdle()
    }

    @Test
    fun serverFailureKeepsTheBundledCatalogOffline() {
        val api = System.getProperty("sabai.api")
        // A port that was opened and closed again, so connecting is refused and the bundle must
        // carry the screen.
        System.setProperty("sabai.api", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try {
            app.click(sabai("products"))
            app.waitForText(status("bundled") + count(bundled) + " · " + status("offline"))
            val cached = CatalogCache(app.activity).read()
            assertEquals(bundled, cached.products.size)
            assertEquals(0L, cached.fetchedAt)
        } finally {
            System.setProperty("sabai.api", api)
        }
    }

    @Test
    fun aRefreshUnderWaySaysTheCatalogueStaysUsable() {
        val api = System.getProperty("sabai.api")
        ServerSocket(0).use { silent -> // takes the connection, never answers
            System.setProperty("sabai.api", "http://127.0.0.1:" + silent.localPort)
            try {
                app.click(sabai("products"))
                // The help text appears while the request is still open, with no timeout needed.
                app.waitForText(QuietCopy.text("refreshHelp", LANGUAGE))
            } finally {
                System.setProperty("sabai.api", api)
            }
        }
    }

    @Test
    fun staleBundledCatalogRefreshesFromTheServerIntoTheCache() {
        app.click(sabai("products"))
        // Matched as a substring because the status line also carries the source and the time.
        app.waitForText(count(served.size), substring = true)
        assertFalse(app.has(status("offline"), substring = true))
        assertTrue(app.has(status("asOf"), substring = true))
        val cached = CatalogCache(app.activity).read()
        // The cache holds the served products in served order, with a positive fetch time and the
        // status count.
        assertEquals(served.map { it.getString("id") }, cached.products.map { it.getString("id") })
        assertTrue(cached.fetchedAt > 0)
        assertEquals(served.size, cached.status!!.getInt("count"))
    }

    @Test
    fun queryAndCategoryNarrowTheListMorePagesAndNoMatchShowsEmpty() {
        app.click(sabai("products"))
        app.waitForText(count(served.size), substring = true)
        val last = ProductLanguage.field(served.last(), "name", LANGUAGE).value
        // Every barcode starts with 885123, so the query matches all and only 30 show.
        search("885123")
        app.waitForText("${served.size} ${product("results")}")
        assertFalse(app.has(last))
        app.click(ProductLanguage.categoryLabel("drinks", LANGUAGE))
        app.waitForText("${served.count { it.optString("category") == "drinks" }} ${product("results")}")
        search("Kokos")
        app.waitForText("1 ${product("results")}")
        search("xyzzy")
        app.waitForText("0 ${product("results")}")
        app.waitForText(product("empty"))
        search("885123")
        app.click(product("all"))
        // With the category back at all, the same query spans more than one page, and only "more"
        // brings the last product into view.
        app.click(product("more"))
        app.waitForText(last)
    }
}
