/*
 * Builds a new saved-products array that puts the given product first with its rating, status and
 * experienced value, and drops any older entry with the same id.
 */
package art.dinkel.sabai

import org.json.JSONArray
import org.json.JSONObject

object PrivateProducts {
    fun save(
        saved: List<JSONObject>,
        product: JSONObject,
        rating: Int,
        status: String,
        assignBarcode: Boolean = false,
        experienced: Boolean? = ProductExperience.value(saved.firstOrNull { it.optString("id") == product.optString("id") })
    ): JSONArray {
        require(rating in 0..5)
        require(status in setOf("try", "repeat", "avoid"))
        val entry = JSONObject(product.toString())
            .put("rating", rating).put("status", status).put("experienced", experienced ?: JSONObject.NULL)
        val existing = saved.firstOrNull { it.optString("id") == product.optString("id") }
        // Unless a barcode is being assigned, an existing barcode is kept even when the incoming
        // product has none.
        if (!assignBarcode && existing != null && existing.optString("barcode").isNotEmpty())
            entry.put("barcode", existing.optString("barcode"))
        return JSONArray(listOf(entry) + saved.filterNot { it.optString("id") == product.optString("id") }.map { other ->
            JSONObject(other.toString()).also {
                // When a barcode is assigned, it is stripped from every other entry that has the
                // same one.
                if (assignBarcode && it.optString("barcode") == entry.optString("barcode")) it.remove("barcode")
            }
        })
    }
}
