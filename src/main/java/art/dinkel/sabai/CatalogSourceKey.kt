/*
 * Equal only for the very same list instance and revision; an equal-content copy is a new key, and
 * hashCode uses identity to match.
 */
package art.dinkel.sabai

import org.json.JSONObject

/**
 * Änderungsschlüssel über Identität und Revision der Produktliste.
 */
internal class CatalogSourceKey(
    private val products: List<JSONObject>,
    private val revision: Long,
) {
    override fun equals(other: Any?): Boolean =
        other is CatalogSourceKey && products === other.products && revision == other.revision

    override fun hashCode(): Int = System.identityHashCode(products) * 31 + revision.hashCode()
}
