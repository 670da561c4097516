/*
 * Drives the running app through the Compose test rule from appRule under Robolectric, finding
 * nodes by their translated labels and reading what was stored back from VaultRepository. type
 * waits for a label and replaces the text of the first node carrying it. button finds the first
 * clickable node with a label and scrolls to it where it can. tap clicks that node and waits for
 * the UI to settle. saved lists the vault's "saved" products and is empty when that array is
 * absent.
 */
package art.dinkel.sabai

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 4, 6 and 7: a product's private save, a gallery or camera photo and an own find. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProductTest {
    @get:Rule val app = appRule()

    /**
     * Product labels come from ProductLanguage in LANGUAGE, the same texts the screens are
     * searched for.
     */
    private fun product(key: String) = ProductLanguage.text(key, LANGUAGE)
    private fun type(label: String, text: String) {
        app.waitForText(label)
        // Index 0 of onAllNodesWithText is used because onNodeWithText would fail when a label
        // matches more than one node.
        app.onAllNodesWithText(label)[0].performTextReplacement(text)
        app.waitForIdle()
    }
    private fun button(label: String): SemanticsNodeInteraction =
        app.onAllNodes(hasText(label) and hasClickAction())[0].apply { runCatching { performScrollTo() } }
    private fun tap(label: String) { button(label).performClick(); app.waitForIdle() }
    private fun saved() = VaultRepository.load(app.activity).snapshot().optJSONArray("saved")?.objects().orEmpty()

    @Test
    fun ratingStatusAndExperienceAreSavedAndShownAfterReopening() {
        // The second product of stubs/catalog.json, the file StubServer reads by default, gives
        // the test a barcode and a name without copying them.
        val latte = JSONObject(File("stubs/catalog.json").readText()).getJSONArray("products").getJSONObject(1)
        app.click(sabai("products"))
        type(sabai("localSearch"), latte.getString("barcode"))
        // The name is looked up through ProductLanguage.field, so the label matches the
        // translation or fallback the list shows.
        app.click(ProductLanguage.field(latte, "name", LANGUAGE).value)
        app.click("› " + product("impression"))
        // "4" is the rating button. The next taps set the status, open the experience question and
        // answer yes.
        tap("4")
        tap(product("repeat"))
        tap("") // the experience question's toggle, whose label the code hides
        tap(product("experiencedYes"))
        app.click(product("private"))
        app.waitForText(product("saved"))
        app.click("OK") // the snackbar would lie over buttons scrolled into view
        val entry = saved().single()
        // get, not getBoolean, keeps the raw value, so a stored string "true" would not pass for
        // the experience.
        assertEquals(listOf(latte.getString("id"), 4, "repeat", true),
            listOf(entry.getString("id"), entry.getInt("rating"), entry.getString("status"), entry.get("experienced")))

        app.click(sabai("journal"))
        app.click(sabai("productsMode"))
        // The journal's product line joins status and experience with " · ", which shows that both
        // were read back.
        app.waitForText("${product("repeat")} · ${product("experiencedYes")}")
        app.click(sabai("ownExperience"))
        app.waitForText(product("saved"))
        app.click("› " + product("impression"))
        // Reopening must select exactly the saved rating: 4 on and 5 off.
        button("4").assertIsSelected()
        button("5").assertIsNotSelected()
        button(product("repeat")).assertIsSelected()
        tap("")
        button(product("experiencedYes")).assertIsSelected()
    }

    @Test
    fun aGalleryOrCameraPhotoIsSentOnlyAfterConsentAndItsProductOpens() {
        // A 40 × 30 red PNG in filesDir is the picture both the gallery and the camera hand back.
        val image = File(app.activity.filesDir, "pack.png")
        image.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // choose answers the app's next started-for-result intent with RESULT_OK and the file's
        // uri, as a gallery would, then waits for the consent dialog.
        fun choose() {
            app.click(sabai("photoChoose"))
            val activity = shadowOf(app.activity)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            app.waitForText(sabai("photoTitle"))
        }
        app.click(sabai("products"))
        app.click(product("scan"))
        choose()
        // Declining closes the dialog and leaves the chooser on screen.
        app.click(sabai("photoNo"))
        assertFalse(app.has(sabai("photoTitle")))
        assertTrue(app.has(sabai("photoChoose")))
        // Every upload first asks the server for a device token; none was asked for.
        assertFalse(File(app.activity.filesDir, "device.token").exists())

        // The agreed upload takes the camera: the picture is written where the intent's uri points.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.click(product("photoAction"))
        val activity = shadowOf(app.activity)
        val intent = activity.nextStartedActivityForResult.intent
        app.activity.contentResolver.openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use { image.inputStream().copyTo(it) }
        // No data intent is returned, so the app has to take the picture from the uri it handed
        // out.
        activity.receiveResult(intent, Activity.RESULT_OK, null)
        app.waitForText(sabai("photoTitle"))
        app.click(sabai("photoAgree"))
        app.waitForText(product("confirmSave"))
        // "Fotofund " begins the German names in the stub's photo answer, so finding it shows that
        // the product came from the upload.
        assertTrue(app.has("Fotofund ", substring = true))
        assertFalse(app.has(sabai("photoTitle")))
    }

    @Test
    fun aTypedNameOpensANewProductThatCanBeSavedButABlankOneCannot() {
        app.click(sabai("products"))
        app.click(product("scan"))
        app.click("${product("manual")}…")
        // view stays disabled for an empty and for a blank name. Only a real name enables it.
        button(product("view")).assertIsNotEnabled()
        type(product("packName"), "   ")
        button(product("view")).assertIsNotEnabled()
        type(product("packName"), "Lychee Jelly")
        app.click(product("view"))
        app.click(product("private"))
        app.waitForText(product("saved"))
        val entry = saved().single()
        // A typed product gets an id starting with "manual-" and keeps the name as typed.
        assertTrue(entry.getString("id").startsWith("manual-"))
        assertEquals("Lychee Jelly", entry.getString("name"))
    }
}
