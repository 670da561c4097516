/*
 * Records a visit through the journal editor and follows it through editing, clearing its private
 * answer, repeating and deleting, checking the vault's visits after each save. A 300-minute
 * duration keeps saving disabled, while 75 enables it. Each saved visit is compared field by
 * field, including the massage sequence that MassageSequence reads back. Cards are opened before
 * each action because edit, repeat and delete sit inside them.
 */
package art.dinkel.sabai

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class JournalTest {
    @get:Rule val app = appRule()

    private fun massage(key: String) = MassageLabels.text(key, LANGUAGE)
    /**
     * Clicks through the semantics action instead of a touch, so nodes under a snackbar or off
     * screen still react; index picks among equal labels.
     */
    private fun tap(text: String, index: Int = 0) {
        app.waitForText(text)
        app.onAllNodesWithText(text)[index].performSemanticsAction(SemanticsActions.OnClick)
        app.waitForIdle()
    }
    /**
     * Scrolling is tried first and its failure ignored, since not every field sits in a scrollable
     * container.
     */
    private fun type(label: String, text: String) =
        app.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    private fun visits() = VaultRepository.load(app.activity).snapshot().getJSONArray("visits").let { a -> (0 until a.length()).map(a::getJSONObject) }
    private fun save() {
        tap(sabai("saveVisit"))
        // Advances the Compose test clock five seconds so time-driven UI queued by the save runs
        // before the next step.
        app.mainClock.advanceTimeBy(5_000)
    }
    private fun openCards() {
        // Taps the label until none is left, so every card is open.
        while (app.has(JournalIntegrationCopy.text(8, LANGUAGE))) tap(JournalIntegrationCopy.text(8, LANGUAGE))
    }

    /** A visit with all its parts is recorded and listed; edit, clearing its private fields, repeat and delete work; a bad duration blocks saving. */
    @Test
    fun visitIsRecordedEditedRepeatedAndDeleted() {
        tap(sabai("journal"))
        tap(sabai("manualVisit"))
        app.onNodeWithText(sabai("saveVisit")).assertIsNotEnabled()
        type(sabai("studioName"), "Lotus Spa")
        tap(SabaiCopy.text("treatmentÖl", LANGUAGE))
        // The last "other" node is taken because the label appears more than once.
        app.onAllNodesWithText(sabai("other")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        type(sabai("minutes"), "300")
        app.onNodeWithText(sabai("saveVisit")).assertIsNotEnabled()
        assertTrue(app.has(sabai("visitInvalid")))
        type(sabai("minutes"), "75")
        app.onNodeWithText(sabai("saveVisit")).assertIsEnabled()
        tap(sabai("details"))
        tap("300 ฿")
        tap(LocalDate.now().toString())
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 2, 5); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        app.onNodeWithContentDescription("4 ${ProductLanguage.text("stars", LANGUAGE)}").performSemanticsAction(SemanticsActions.OnClick)
        tap(sabai("note"))
        app.onNodeWithText(sabai("note")).performTextInput("ruhig")
        tap(massage("entry"))
        tap(massage("head"))
        tap(massage("turn_over"))
        tap(massage("left_back"))
        tap(privateText(LANGUAGE, "entry"))
        tap("OK")
        tap(privateText(LANGUAGE, "no"))
        save()
        app.waitForText("2024-03-05 · Öl · 75 Min")
        val saved = visits().single()
        // All fields are compared as strings, so numbers and the true flag are checked by their
        // text.
        assertEquals(listOf("Lotus Spa", "75", "300", "4", "ruhig", "no", "true"), listOf("studioName", "duration", "price", "rating", "note", "adultOffer", "adultOptIn").map { saved[it].toString() })
        // turn_over flips the side: head is stored as front, turn_over and left_back as back.
        assertEquals(listOf(MassageStep("head", "front"), MassageStep("turn_over", "back"), MassageStep("left_back", "back")), MassageSequence.read(saved))

        openCards()
        tap(sabai("edit"))
        tap("90 Min")
        save()
        app.waitForText("2024-03-05 · Öl · 90 Min")
        val edited = visits().single()
        // Changing only the duration keeps the id, the note, the private answer and all three
        // steps.
        assertEquals(listOf(saved["id"], "ruhig", "no", 3), listOf(edited["id"], edited["note"], edited["adultOffer"], MassageSequence.read(edited).size))

        openCards()
        tap(sabai("edit"))
        tap(privateText(LANGUAGE, "entry"))
        tap(privateText(LANGUAGE, "title"))
        tap("OK")
        tap(privateText(LANGUAGE, "remove"))
        // The second remove is the confirmation, the last clickable node with that label.
        app.onAllNodes(hasText(privateText(LANGUAGE, "remove")) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        save()
        app.waitForText("2024-03-05 · Öl · 90 Min")
        // After clearing, both private fields are dropped from the stored visit, not left empty.
        assertFalse(visits().single().let { it.has("adultOffer") || it.has("adultOptIn") })

        openCards()
        tap(sabai("repeat"))
        app.onNodeWithText("Lotus Spa").assertExists()
        save()
        app.waitForText("${LocalDate.now()} · Öl · 90 Min")
        // New visits come first, so first() is the repeat: new id, today's date, and no sequence,
        // note or private answer carried over.
        val repeated = visits().first()
        assertNotEquals(saved["id"], repeated["id"])
        assertFalse(repeated.has(MassageSequence.KEY) || repeated.optString("note").isNotEmpty() || repeated.optString("adultOffer") == "no")

        openCards()
        // Index 1 is the older March visit, since the list shows the newest first.
        tap(sabai("deleteVisit"), 1)
        app.waitUntil { !app.has("2024-03-05", substring = true) }
        assertEquals(listOf(repeated["id"]), visits().map { it["id"] })
    }
}
