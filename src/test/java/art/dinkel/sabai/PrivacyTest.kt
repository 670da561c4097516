/*
 * Checks privacy features through the UI: the stop for a running visit detection session, the
 * language setting across an activity restart, and an encrypted backup that is exported, used to
 * restore after delete-all, and rejected under a wrong passphrase. Test data goes straight into
 * the vault with commit, and results are read back from its snapshot. Document picks are answered
 * by pick, which feeds byte streams to the shadow content resolver.
 */
package art.dinkel.sabai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PrivacyTest {
    @get:Rule val app = appRule()

    private fun en(key: String) = SabaiCopy.text(key, "en")
    private fun backup(key: String) = PortableBackupCopy.text(key, "en")
    private fun type(label: String, text: String) =
        app.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    /**
     * Number of stored visits, 0 when the array is missing, such as after delete-all.
     */
    private fun visits() = VaultRepository.load(app.activity).snapshot().optJSONArray("visits")?.length() ?: 0
    private fun openPrivacy() = app.click(app.activity.getString(R.string.privacy))

    /** Answers the document picker the panel starts with a document that reads [read] or writes into [written]. */
    private fun pick(read: ByteArray? = null, written: ByteArrayOutputStream? = null) {
        val activity = shadowOf(app.activity)
        // Waits up to 20 seconds for the panel to start the picker, running the main looper so the
        // request gets posted.
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); activity.peekNextStartedActivityForResult() != null }
        // A new name per pick keeps the streams of the export and the import apart.
        val uri = Uri.parse("content://documents/backup-${System.nanoTime()}.sabai")
        shadowOf(app.activity.contentResolver).apply { read?.let { registerInputStream(uri, ByteArrayInputStream(it)) }; written?.let { registerOutputStream(uri, it) } }
        // Answers that same request with RESULT_OK and the document URI, as the picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.waitForIdle()
    }

    /** A running visit detection session shows its stop above every screen; stopping it ends the session. */
    @Test
    fun activeSessionShowsItsStop() {
        app.waitForText(sabai("homeTitle"))
        // Writes an active session straight into the vault instead of starting one through the UI.
        VaultRepository.load(app.activity).commit({ it.put("visitDetectionSession", JSONObject().put("status", "active")) }, {}, {})
        app.click(VisitSessionCopy.forLanguage(LANGUAGE).stop)
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !app.has(sabai("session")) }
        assertEquals("stopped", VaultRepository.load(app.activity).snapshot().getJSONObject("visitDetectionSession").getString("status"))
    }

    /** The language survives a restart; a backup goes out and comes back in after delete-all, not with a wrong passphrase. */
    @Test
    fun languageBackupAndDeleteAll() {
        app.waitForText(sabai("homeTitle"))
        openPrivacy()
        app.click(ProductLanguage.names[ProductLanguage.codes.indexOf("en")])
        app.waitForText(en("settings"))
        VaultRepository.load(app.activity).commit({
            it.put("saved", JSONArray().put(JSONObject().put("id", "p1").put("name", "Thai Milk Tea").put("rating", 4).put("status", "try")))
            it.put("visits", JSONArray().put(JSONObject().put("id", "v1").put("studioName", "Lotus Spa").put("duration", 60).put("date", "2024-03-05").put("adultOffer", "no")))
        }, {}, {})
        (app.activityRule as ActivityScenarioRule<*>).scenario.recreate()
        app.waitForText(en("settings"))
        assertFalse(app.has(sabai("settings")))

        val file = ByteArrayOutputStream()
        type(backup("password"), PASSPHRASE)
        type(backup("repeat"), PASSPHRASE)
        app.click(backup("export"))
        pick(written = file)
        app.waitForText(backup("done"))
        // The plain studio name must not appear in the exported bytes.
        assertFalse(file.toString().contains("Lotus"))

        app.click(JournalIntegrationCopy.text(7, "en"))
        app.click(en("deleteYes"))
        app.waitForText(en("deleted"))
        app.mainClock.advanceTimeBy(5_000)
        app.click(en("journal"))
        app.waitForText(en("emptyJournal"))
        assertEquals(0, visits())

        openPrivacy()
        app.click(backup("load"))
        pick(read = file.toByteArray())
        // A wrong passphrase shows the error and keeps the loaded file, so the right one can be
        // tried without picking again.
        type(backup("password"), "wrong passphrase")
        app.click(backup("decrypt"))
        app.waitForText(backup("error"))
        type(backup("password"), PASSPHRASE)
        app.click(backup("decrypt"))
        // 1 / 0 here: one entry in the backup against none left after delete-all, for visits and
        // saved products alike.
        app.waitForText("${backup("visits")}: 1 / 0")
        app.waitForText("${backup("saved")}: 1 / 0")
        app.click(backup("confirm"))
        app.waitForText(backup("done"))
        app.click(en("journal"))
        app.waitForText("Lotus Spa")
        assertEquals(1, visits())
    }

    private companion object {
        /**
         * Typed into both passphrase fields on export and used again to decrypt on import.
         */
        const val PASSPHRASE = "correct horse battery"
    }
}
