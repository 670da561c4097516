/*
 * Types barcodes into the scan screen's manual field and checks each lookup outcome. A catalogue
 * barcode opens its product. An unknown code that the server answers without a match leads to
 * recovery, where the user assigns the code to a product and saves it on the device; the same code
 * then opens that saved product. With the server address pointed at a closed port, an unknown code
 * shows the unavailable message and still offers recovery.
 */
package art.dinkel.sabai

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: a typed barcode on the scan screen goes into the scanner's lookup. */
@RunWith(RobolectricTestRunner::class)
class BarcodeTest {
    @get:Rule val app = appRule()

    private val served = JSONObject(File("stubs/catalog.json").readText()).getJSONArray("products").objects()
    private fun product(key: String) = ProductLanguage.text(key, LANGUAGE)
    private fun name(item: JSONObject) = ProductLanguage.field(item, "name", LANGUAGE).value
    /**
     * Waits for the label, replaces the text of the first node showing it, then waits for the UI
     * to settle so the next step sees the result.
     */
    private fun type(label: String, text: String) {
        app.waitForText(label)
        app.onAllNodesWithText(label)[0].performTextReplacement(text)
        app.waitForIdle()
    }
    /**
     * Opens the scan screen, enters the code and starts the search; the caller waits for whichever
     * screen follows.
     */
    private fun scan(code: String) {
        app.click(product("scan"))
        type(sabai("barcodeManual"), code)
        app.click(sabai("barcodeSearch"))
    }

    @Test
    fun barcodesOpenTheirProductsAndAnUnknownOneIsAssignedInRecovery() {
        val milk = served.first()
        val cake = served.first { it.getString("name") == "Pandan Cake" }
        app.click(sabai("products"))
        // Waits until the catalogue is loaded and searchable.
        type(sabai("localSearch"), milk.getString("barcode"))
        app.waitForText("1 ${product("results")}")

        scan(milk.getString("barcode"))
        app.waitForText(product("private"))
        assertTrue(app.has(name(milk)))
        app.click(sabai("back"))

        scan("12345670")
        app.waitForText("${product("recovery")} · 12345670")
        assertFalse(app.has(sabai("barcodeUnavailable")))
        type(sabai("localSearch"), "Pandan")
        app.click(name(cake))
        app.click("${product("confirmBarcode")} · 12345670")
        app.waitForText(sabai("savedDevice"))
        app.click("OK")
        app.click(sabai("back"))

        // Neither catalogue nor server knows the code: only the saved barcode can open the product.
        scan("12345670")
        app.waitForText(product("saved"))
        assertTrue(app.has(name(cake)))
        app.click(sabai("back"))

        val api = System.getProperty("sabai.api")
        // A ServerSocket on port 0, closed at once, gives a free local port with nothing
        // listening, so the lookup request is refused.
        System.setProperty("sabai.api", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try {
            scan("12345671")
            app.waitForText(sabai("barcodeUnavailable"))
            assertTrue(app.has("${product("recovery")} · 12345671"))
        } finally {
            System.setProperty("sabai.api", api)
        }
    }
}
