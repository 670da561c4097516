/*
 * Two suspend lookups of one owner's detail; null means none is available.
 */
package art.dinkel.sabai

interface PublicDetailSource {
    suspend fun local(owner: DetailOwner): PublicProductDetail?
    suspend fun refresh(owner: DetailOwner): PublicProductDetail?
}
