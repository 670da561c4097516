/*
 * Resolves copy strings for the current composition language, read from LocalProductLanguage,
 * through SabaiCopy, ProductLanguage or PrivateVisitCopy, each given the key and the language.
 */
package art.dinkel.sabai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf

// The language code ("de", "ru", "en", "th") that every screen reads its copy in.
val LocalProductLanguage = compositionLocalOf { ProductLanguage.normalize(null) }

@Composable
@ReadOnlyComposable
fun sabaiText(key: String): String = SabaiCopy.text(key, LocalProductLanguage.current)

@Composable
@ReadOnlyComposable
fun productText(key: String): String = ProductLanguage.text(key, LocalProductLanguage.current)

/**
 * Not composable, so the caller passes the language in.
 */
fun privateText(lang: String, key: String): String = PrivateVisitCopy.text(key, lang)
