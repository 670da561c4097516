/*
 * Orders catalog products for a discovery feed. Products are grouped by CatalogRules.category into
 * four fixed lanes, and the lanes are merged round-robin.
 */
package art.dinkel.sabai

import org.json.JSONObject

object DiscoveryProducts {
    private val preferred = listOf("drinks", "snacks", "meals", "sweet")

    fun category(p: JSONObject): String {
        return CatalogRules.category(p)
    }

    // Interleaves the preferred categories round-robin (products with images first), then appends everything not yet taken.
    fun feed(products: List<JSONObject>): List<JSONObject> {
        // Sorting on isBlank puts products with an image first, since false sorts before true; the
        // id hash then gives a fixed tie order within each lane.
        val lanes = preferred.map { category -> products.filter { category(it) == category }.sortedWith(compareBy<JSONObject> { it.optString("image").isBlank() }.thenBy { it.optString("id").hashCode() }) }
        val result = ArrayList<JSONObject>(); val seen = HashSet<String>()
        // A set of ids keeps the first occurrence of each id, so duplicate ids are added only
        // once.
        for (i in 0 until (lanes.maxOfOrNull { it.size } ?: 0)) for (lane in lanes) if (i < lane.size && seen.add(lane[i].optString("id"))) result.add(lane[i])
        // Products from other categories keep their input order.
        products.forEach { if (seen.add(it.optString("id"))) result.add(it) }
        return result
    }
}
