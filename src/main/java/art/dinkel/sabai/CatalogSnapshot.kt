/*
 * Catalog state; the default fetchedAt 0 makes CatalogRules.stale report it as stale.
 */
package art.dinkel.sabai

import org.json.JSONObject

data class CatalogSnapshot(
    val products: List<JSONObject>,
    val fetchedAt: Long = 0L,
    val status: JSONObject? = null,
    val identities: CatalogIdentityIndex? = null,
)
