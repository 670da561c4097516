/*
 * Holds one product detail screen's data and its loading, failure and refresh flags.
 */
package art.dinkel.sabai

internal data class DetailScreenState(
    val detail: PublicProductDetail? = null,
    val loading: Boolean = true,
    val failed: Boolean = false,
    val refreshed: Boolean = false
)
