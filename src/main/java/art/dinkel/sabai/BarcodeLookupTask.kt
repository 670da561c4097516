/*
 * Runs one barcode lookup through BarcodeLookup from stored inputs.
 */
package art.dinkel.sabai

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class BarcodeLookupTask(
    private val code: String,
    private val barcodeIndexState: MutableState<Map<String, Int>>,
    private val catalog: List<JSONObject>,
    private val api: Api
) {
    suspend fun lookup() = BarcodeLookup.lookup(
        code,
        listOfNotNull(barcodeIndexState.value[code]?.let { catalog[it] })
    ) { c: String -> JSONArray(api.barcodeGet(c)).objects() }
}
