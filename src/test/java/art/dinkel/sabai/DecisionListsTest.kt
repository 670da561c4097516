/*
 * Builds decision-list content through the UI: a privately saved product, a saved studio visit and
 * two manual plans with different intentions. It then checks the lists screen: an intention filter
 * hides what doesn't match, a plan can be removed, a product opens its saved page, and planning a
 * return writes a studio plan to the vault before the visit is opened from it. tap, type and
 * waitGone come from the shared app rule.
 */
package art.dinkel.sabai

import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecisionListsTest {
    @get:Rule val app = appRule()

    private fun decision(key: String) = DecisionListsCopy.text(key, LANGUAGE)

    /** A saved product, a studio's visit and two plans: filter by intention, remove a plan, open the product, plan a return to the visit's studio and open the visit. */
    @Test
    fun filterRemoveAndOpenFromDecisionLists() {
        app.tap(sabai("products"))
        app.type(sabai("localSearch"), "Kokos")
        app.tap("Kokoswasser 330 ml")
        app.tap(ProductLanguage.text("private", LANGUAGE))
        app.waitForText(ProductLanguage.text("saved", LANGUAGE))
        app.waitGone(sabai("savedDevice")) // the snackbar would cover the editor's save button
        app.tap(sabai("studios"))
        app.tap("Lotus Touch Spa")
        app.tap(StudioSearchCopy.text("yes", LANGUAGE))
        app.tap(sabai("saveVisit"))
        app.tap(sabai("journal"))
        app.tap(sabai("plansMode"))
        app.type(decision("manual"), "Plan Zwei")
        app.tap(decision("choose"))
        app.tap(decision("remember"))
        app.type(decision("manual"), "Plan Eins")
        app.tap(decision("choose"))
        // Takes the last node with the avoid label instead of the first.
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
        app.tap(decision("future"))
        // The plan may land after the tap returns, so the vault is polled until a return plan for
        // the studio appears.
        app.waitUntil(10_000) {
            VaultRepository.load(app.activity).snapshot().getJSONArray("studioPlans").objects().any { it.optString("studioName") == "Lotus Touch Spa" && it.optString("intention") == "return" }
        }
        app.tap(decision("openVisit"))
        app.waitForText(sabai("visitTitle"))
        app.waitForText("Lotus Touch Spa")
    }
}
