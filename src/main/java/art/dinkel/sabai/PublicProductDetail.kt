/*
 * Holds one parsed product detail and chooses its display text per language.
 */
package art.dinkel.sabai

data class PublicProductDetail(
    val owner: DetailOwner,
    val original: String,
    val language: String,
    val translations: Map<String, String>,
    val sourceUrl: String,
    val retrievedAt: String,
    val raw: String,
) {
    /**
     * Falls back to the original text, flagged when lang differs from the source language.
     */
    fun display(lang: String): ProductLanguage.Field =
        translations[lang]?.let { ProductLanguage.Field(it, false) }
            ?: ProductLanguage.Field(original, lang != language)
}
