package art.dinkel.sabai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read-through source of public product details.
 * local = stored copy, else bundled copy, else null (parse failures count as missing);
 * refresh = direct fetch → parse → on success, write the raw response through
 * for this owner. Both paths parse via the shared [PublicDetailRules].
 */
class PublicDetailRepository(
    private val read: (DetailOwner) -> String?,
    private val bundle: (DetailOwner) -> String?,
    private val write: (DetailOwner, String) -> Unit,
    private val fetch: suspend (String) -> String?,
) : PublicDetailSource {

    override suspend fun local(owner: DetailOwner): PublicProductDetail? =
        withContext(Dispatchers.IO) {
            // A read or parse failure becomes null, so the bundled copy is tried next.
            runCatching { read(owner)?.let { PublicDetailRules.parse(it, owner) } }
                .getOrNull()
                ?: runCatching { bundle(owner)?.let { PublicDetailRules.parse(it, owner) } }.getOrNull()
        }

    override suspend fun refresh(owner: DetailOwner): PublicProductDetail? {
        // The whole id must match, e.g. "allonline-42"; anything else throws
        // IllegalArgumentException.
        require(owner.id.matches(Regex("allonline-[0-9]+")))
        val raw = fetch(owner.id) ?: return null // nothing fetched, nothing stored
        // Parsing before the write means a response that fails to parse throws here and is never
        // stored.
        val fresh = PublicDetailRules.parse(raw, owner)
        withContext(Dispatchers.IO) { write(owner, raw) }
        return fresh
    }
}
