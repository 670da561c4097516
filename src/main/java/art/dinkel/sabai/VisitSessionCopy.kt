/*
 * Supplies the duration-field label and the stop-button text for visits found by a location
 * session, with one fixed entry per supported language.
 */
package art.dinkel.sabai

/**
 * Copy for visits found by a local location session, one instance per language code.
 */
data class VisitSessionCopy(val duration: String, val stop: String) {
    companion object {
        /**
         * getValue throws on a missing key, so each code that normalize can return needs an entry
         * here.
         */
        private val copy = mapOf(
            "de" to VisitSessionCopy("Minuten (15–240) · aus der Standortsession geschätzt, bitte prüfen", "Standortsession beenden"),
            "en" to VisitSessionCopy("Minutes (15–240) · estimated from the location session, please check", "Stop location session"),
            "ru" to VisitSessionCopy("Минуты (15–240) · оценка по сеансу геолокации, проверьте", "Остановить сеанс геолокации"),
            "th" to VisitSessionCopy("นาที (15–240) · ประมาณจากเซสชันตำแหน่ง โปรดตรวจสอบ", "หยุดเซสชันตำแหน่ง"),
        )

        // An unknown code gets German, as ProductLanguage.normalize does.
        fun forLanguage(language: String): VisitSessionCopy = copy.getValue(ProductLanguage.normalize(language))
    }
}
