/*
 * Reuses the snapshot's identity index and builds one from the catalog only when it is null.
 */
package art.dinkel.sabai

import org.json.JSONObject

internal fun catalogIdentityIndexOf(
    snapshot: CatalogSnapshot,
    catalog: List<JSONObject>,
): CatalogIdentityIndex = snapshot.identities ?: CatalogIdentityIndex(catalog)
