/*
 * Precomputes, for each product, its category and a normalized search string built from several
 * text fields plus the translated name in every language code. It then filters those entries by
 * exact category and substring match. Results come back as a read-only list view over the original
 * products.
 */
package art.dinkel.sabai

import org.json.JSONObject

class CatalogIndex(
    private val products: List<JSONObject>,
    onProgress: (Int, Int) -> Unit = { _, _ -> }
) {
    private val entries = products.mapIndexed { index, item ->
        val category = CatalogRules.category(item)
        val names = listOf("name", "originalName", "brand", "barcode", "description")
            .joinToString(" ") { key -> item.optString(key) } +
            " " + ProductLanguage.codes.joinToString(" ") { language ->
                item.optJSONObject("translations")
                    ?.optJSONObject(language)
                    ?.optString("name").orEmpty()
            }
        val value = Entry(index, category, productSearchText(names))
        // Progress is reported every 256 items and at the last one, so 600 products report 1, 257,
        // 513 and 600.
        if (index % 256 == 0 || index == products.lastIndex) onProgress(index + 1, products.size)
        value
    }

    fun search(category: String, query: String): List<JSONObject> {
        val needle = productSearchText(query)
        // A non-blank query that normalizes to nothing matches no product rather than every
        // product.
        if (query.isNotBlank() && needle.isBlank()) return emptyList()
        val matches = entries.asSequence()
            .filter { e -> (category.isEmpty() || e.category == category) && (needle.isEmpty() || e.text.contains(needle)) }
            .map { e -> e.index }
            .toList()
        // Read-only view over the matching products, resolved on access.
        return object : AbstractList<JSONObject>() {
            override val size: Int = matches.size
            override fun get(index: Int): JSONObject = products[matches[index]]
        }
    }

    private data class Entry(val index: Int, val category: String, val text: String)
}
