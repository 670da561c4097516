/*
 * Builds a validated product owner from product JSON; from() returns null where the constructor's
 * check would otherwise throw.
 */
package art.dinkel.sabai

import org.json.JSONObject

data class DetailOwner(val id: String, val originalName: String) {
    init {
        require(Regex("allonline-[0-9]+").matches(id) && originalName.isNotBlank() && originalName != "null")
    }

    companion object {
        fun from(product: JSONObject): DetailOwner? {
            val id = product.optString("id")
            if (!Regex("allonline-[0-9]+").matches(id)) return null
            // Prefers originalName, then name; blank results and the literal text "null" are
            // rejected.
            val name = product.optString("originalName").ifBlank { product.optString("name") }.takeIf {
                it.isNotBlank() && it != "null"
            } ?: return null
            return DetailOwner(id, name)
        }
    }
}
