/*
 * Reads and stores a language code through injected callbacks, normalizing it both ways.
 */
package art.dinkel.sabai

internal class ProductLanguagePreference(
    private val read: () -> String?,
    private val write: (String) -> Unit,
) {
    fun load(): String = ProductLanguage.normalize(read())

    fun select(code: String): String = ProductLanguage.normalize(code).also(write)
}
