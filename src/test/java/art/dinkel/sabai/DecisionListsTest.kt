package art.dinkel.sabai

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DecisionListsTest {
    @get:Rule val app = appRule()

    private fun decision(key: String) = DecisionListsCopy.text(key, LANGUAGE)

    /** A saved product, a visit and two plans: filter by intention, remove a plan, open the product and the visit. */
    @Test
    fun filterRemoveAndOpenFromDecisionLists() {
        app.tap(sabai("products"))
        app.type(sabai("localSearch"), "Kokos")
        app.tap("Kokoswasser 330 ml")
        app.tap(ProductLanguage.text("private", LANGUAGE))
        app.waitForText(ProductLanguage.text("saved", LANGUAGE))
        app.waitGone(sabai("savedDevice")) // the snackbar would cover the editor's save button
        app.tap(sabai("journal"))
        app.tap(sabai("manualVisit"))
        app.type(sabai("studioName"), "Lotus Morgen")
        app.tap(sabai("saveVisit"))
        app.tap(sabai("plansMode"))
        app.type(decision("manual"), "Plan Zwei")
        app.tap(decision("choose"))
        app.tap(decision("remember"))
        app.type(decision("manual"), "Plan Eins")
        app.tap(decision("choose"))
        app.tap(decision("avoid"), last = true)
        app.tap(sabai("visitsMode"))
        app.tap(JournalIntegrationCopy.text(0, LANGUAGE))
        app.waitForText("Plan Zwei")
        app.tap(decision("avoid"))
        app.waitGone("Plan Zwei")
        assertFalse(app.has("Kokoswasser 330 ml"))
        app.tap(decision("remove"))
        app.waitGone("Plan Eins")
        app.tap(decision("productTry"))
        app.waitForText("Plan Zwei")
        app.tap(decision("openProduct"))
        app.waitForText(ProductLanguage.text("saved", LANGUAGE))
        app.tap(sabai("back"))
        app.tap(JournalIntegrationCopy.text(0, LANGUAGE))
        app.tap(decision("openVisit"))
        app.waitForText(sabai("visitTitle"))
        app.waitForText("Lotus Morgen")
    }
}

/** Scrolls [text] to the top of its scrolling column (clear of the snackbar, across nested rows), then clicks it. */
private fun AndroidComposeTestRule<*, *>.tap(text: String, last: Boolean = false) {
    waitForText(text)
    val node = onAllNodesWithText(text).let { if (last) it.onLast() else it[0] }
    val top = node.fetchSemanticsNode().positionInRoot.y // unclipped, unlike boundsInRoot
    val scrollers = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasAnyDescendant(hasText(text)))
    scrollers.fetchSemanticsNodes().lastOrNull()?.let { column ->
        scrollers.onLast().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, top - column.boundsInRoot.top) }
        waitForIdle()
    }
    node.performClick()
    waitForIdle()
}

private fun AndroidComposeTestRule<*, *>.type(label: String, value: String) {
    waitUntil(10_000) { ShadowLooper.idleMainLooper(); onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasSetTextAction() and hasText(label))[0].performTextReplacement(value)
    waitForIdle()
}

private fun AndroidComposeTestRule<*, *>.waitGone(text: String) =
    waitUntil(10_000) { ShadowLooper.idleMainLooper(); !has(text) }
