/*
 * Saves a product edit. When the product is already stored, only the fields named in fields change
 * and the rest keep their stored values; a new product takes all the given values.
 */
package art.dinkel.sabai

import org.json.JSONArray
import org.json.JSONObject

object ProductEditPatch {
    fun save(
        saved: List<JSONObject>,
        product: JSONObject,
        rating: Int,
        status: String,
        experienced: Boolean?,
        fields: Set<String>,
        assignBarcode: Boolean = false
    ): JSONArray {
        // Any other field name fails with IllegalArgumentException.
        require(fields.all(setOf("rating", "status", "experienced")::contains))
        val stored = saved.firstOrNull { it.optString("id") == product.optString("id") }
        val record = JSONObject((stored ?: product).toString())
        if (assignBarcode) record.put("barcode", product.optString("barcode"))
        return PrivateProducts.save(
            saved,
            record,
            if (stored == null || "rating" in fields) rating else stored.optInt("rating"),
            if (stored == null || "status" in fields) status else stored.optString("status", "try"),
            assignBarcode,
            if (stored == null || "experienced" in fields) experienced else ProductExperience.value(stored)
        )
    }
}
