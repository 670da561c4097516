package art.dinkel.sabai

import java.text.Normalizer

/**
 * Einheitliche Such-/Vergleichsschreibung: NFKC, Kleinschreibung, Apostrophe
 * entfernt, Gedankenstriche und Leerraum zu einem einzelnen Leerzeichen zusammengefasst.
 */
internal fun productSearchText(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFKC)
        .lowercase()
        .replace(Regex("['’‘ʼ]"), "")
        .replace(Regex("\\p{Pd}"), " ")
        .replace(Regex("[\\s\\p{Zs}]+"), " ")
        .trim()
