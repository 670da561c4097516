/*
 * Restores by delegating to catalogRepository.load and returning its result unchanged.
 */
package art.dinkel.sabai

internal class SnapshotRestorer(private val catalogRepository: CatalogRepository) {
    suspend fun restore() = catalogRepository.load()
}
