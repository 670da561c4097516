/*
 * Builds a ProductLanguagePreference whose loader reads, and whose saver writes with apply, the
 * "language" string in the private "sabai" preferences.
 */
package art.dinkel.sabai

import android.content.Context

internal fun productLanguagePreference(context: Context): ProductLanguagePreference {
    val preferences = context.applicationContext.getSharedPreferences("sabai", Context.MODE_PRIVATE)
    return ProductLanguagePreference(
        { preferences.getString("language", null) },
        { preferences.edit().putString("language", it).apply() },
    )
}
