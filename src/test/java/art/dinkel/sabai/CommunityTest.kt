/*
 * Publishes, shows, reports and withdraws community ratings through the UI, with the vault
 * snapshot checked for what was published. A stub product is saved privately, first without stars,
 * which sharing rejects, then with four stars, which sharing accepts after confirmation. The
 * community feed then shows the own rating with a withdraw action next to a seeded rating of
 * another device. Reporting hides that one, and withdrawing removes the own one from the feed and
 * from the vault.
 */
package art.dinkel.sabai

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Job 8: a saved product's rating is published, shown as mine and withdrawn; another's is reported. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    @get:Rule val app = appRule()

    private fun product(key: String) = ProductLanguage.text(key, LANGUAGE)
    // The snackbar lies over the screen's lower part, where a scrolled-to button lands.
    private fun dismiss(message: String) { app.waitForText(message); app.click("OK") }
    /**
     * Polls for up to ten seconds and runs the main looper on each check, so posted UI work
     * happens between checks.
     */
    private fun gone(text: String) = app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !app.has(text) }
    /**
     * Published ratings kept in the vault; a missing array reads as empty.
     */
    private fun published() = VaultRepository.load(app.activity).snapshot().optJSONArray("published")?.objects().orEmpty()

    @Test
    fun aPublishedRatingIsMineUntilWithdrawnAndAReportedOneIsHidden() {
        // The tenth stub product, found below by its barcode.
        val chips = JSONObject(File("stubs/catalog.json").readText()).getJSONArray("products").getJSONObject(9)
        app.click(sabai("products"))
        app.waitForText(sabai("localSearch"))
        app.onAllNodesWithText(sabai("localSearch"))[0].performTextReplacement(chips.getString("barcode"))
        app.click(ProductLanguage.field(chips, "name", LANGUAGE).value)
        app.click("› " + product("impression"))
        app.click(product("private"))
        dismiss(sabai("savedDevice"))
        // Saved without stars: the rating can't be published.
        app.click(product("share"))
        dismiss(sabai("reviewInvalid"))
        // The first clickable node with the text 4 is the four-star choice; it is scrolled into
        // view before the click.
        app.onAllNodes(hasText("4") and hasClickAction())[0].apply { performScrollTo() }.performClick()
        app.click(product("private"))
        dismiss(sabai("savedDevice"))
        app.click(product("share"))
        app.click(sabai("publishYes"))
        dismiss(sabai("published"))
        val mine = published().single()
        assertEquals(listOf(chips.getString("id"), 4, true), listOf(mine.getString("productId"), mine.getInt("rating"), mine.getBoolean("mine")))

        app.click(sabai("back"))
        app.click(sabai("journal"))
        app.click(sabai("community"))
        app.click(sabai("loadReviews"))
        app.waitForText(sabai("withdraw"))
        assertTrue(app.has(chips.getString("name")))
        // A seeded rating of another device.
        app.onNode(hasText(sabai("report")) and hasAnySibling(hasText("Seaweed Crisps Original"))).apply { performScrollTo() }.performClick()
        gone("Seaweed Crisps Original")
        // Only the reported entry goes; the other seeded entry stays.
        assertTrue(app.has("Baan Sabai Massage"))
        app.click(sabai("withdraw"))
        // The feed is read again from the server, which no longer has it.
        gone(chips.getString("name"))
        assertTrue(published().isEmpty())
        assertFalse(app.has(sabai("withdraw")))
    }
}
