/*
 * Supplies the catalog snapshot through injected functions: load takes the cache, the bundled
 * snapshot or the starter list, and refresh replaces a stale snapshot with downloaded data and
 * saves it. Each stage's label goes to onWork before that stage runs.
 */
package art.dinkel.sabai

import org.json.JSONObject

class CatalogRepository(
    private val read: () -> CatalogSnapshot,
    private val write: (CatalogSnapshot) -> Unit,
    private val starter: () -> List<JSONObject>,
    private val fetch: () -> String,
    private val fetchStatus: () -> String,
    private val now: () -> Long = System::currentTimeMillis,
    private val streamRefresh: ((Long, JSONObject?) -> CatalogSnapshot)? = null,
    private val bundled: (() -> CatalogSnapshot?)? = null,
    private val onWork: (QuietWork) -> Unit = {},
) {
    fun load(): CatalogSnapshot {
        onWork(QuietWork("cacheRead"))
        val cached = runCatching(read).getOrNull() // fehlt/kaputter Cache ist kein Absturz
        // Ein unvollständiger Cache weicht dem mitgelieferten Katalog, sofern vorhanden.
        if (
            cached != null &&
            (bundled == null || cached.products.size >= 24574 ||
                cached.status?.optBoolean("complete") == true)
        ) return cached
        val bundledSnapshot = bundled?.let {
            onWork(QuietWork("bundle"))
            it()
        }
        // A null bundled result falls back to the cache even if it is incomplete; the starter list
        // gets fetchedAt 0, so the next refresh downloads.
        return bundledSnapshot ?: cached ?: CatalogSnapshot(starter())
    }

    // Serializes refreshes on one repository instance.
    @Synchronized
    fun refresh(current: CatalogSnapshot): CatalogSnapshot {
        if (!CatalogRules.stale(current.fetchedAt, now())) return current // 6h-Cache bleibt
        // Der Status ist optional; ein Fehler beim Abruf ergibt null.
        onWork(QuietWork("catalogStatus"))
        val status = runCatching { JSONObject(fetchStatus()) }.getOrNull()
        onWork(QuietWork("download"))
        // With streamRefresh set, it builds the snapshot itself; fetch, parse and write below are
        // skipped.
        streamRefresh?.let { return it(now(), status) }
        val products = CatalogRules.parse(fetch()) // ungültig = Abbruch vor jeder Speicherung
        return CatalogSnapshot(products, now(), status).also {
            onWork(QuietWork("cacheWrite"))
            write(it)
        }
    }
}
