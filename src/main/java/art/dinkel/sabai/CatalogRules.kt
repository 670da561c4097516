/*
 * Rules over raw catalog JSON: checked parsing, category fallback, flags for pending translations
 * and inactive sources, and the six-hour staleness test that refresh uses.
 */
package art.dinkel.sabai

import org.json.JSONArray
import org.json.JSONObject

object CatalogRules {
    const val STALE_MS = 6 * 60 * 60 * 1000L

    fun category(product: JSONObject): String = product.optString("category").let {
        if (it in ProductLanguage.categories) it else "other"
    }

    /**
     * Any failure throws before return: an empty array, a non-object element, a product without id
     * or name, or a duplicate id.
     */
    fun parse(raw: String): List<JSONObject> = JSONArray(raw).let { array ->
        require(array.length() > 0) { "Leerer Katalog; letzter Stand bleibt erhalten" }
        (0 until array.length()).map { array.getJSONObject(it) }.also { products ->
            require(products.all { it.text("id", "").isNotEmpty() && it.text("name", "").isNotEmpty() })
            require(products.map { it.getString("id") }.toSet().size == products.size)
        }
    }

    fun translationPending(product: JSONObject): Boolean =
        product.optBoolean("translationPending") ||
            product.optString("translationStatus") == "pending" ||
            product.optString("name").any { it.code in 0x0E00..0x0E7F }

    fun sourceNote(product: JSONObject?): String? = when {
        product == null -> null
        product.has("active") && !product.isNull("active") && product.opt("active") == false ||
            product.optString("sourceStatus") in setOf("inactive", "delisted") ->
            "Quelle führt diesen Artikel nicht mehr aktiv. Dein gespeicherter Fund bleibt erhalten."
        else -> null
    }

    fun stale(fetchedAt: Long, now: Long): Boolean =
        fetchedAt <= 0 || now < fetchedAt || now - fetchedAt >= STALE_MS
}
