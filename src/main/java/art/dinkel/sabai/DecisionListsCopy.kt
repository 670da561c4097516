/*
 * Serves the fixed interface text for the decision lists in German, Russian, English and Thai from
 * an in-memory table keyed first by language code and then by text key. Callers pass a key and
 * optionally a language code to text(), which picks that language's table, falls back to German
 * for any code it lacks, and returns the key itself when the entry is missing. Nothing is loaded
 * or changed at runtime, so a result depends only on the two arguments.
 */
package art.dinkel.sabai

object DecisionListsCopy {
    /**
     * Language codes offered by this object; the order here differs from the table below, but
     * every listed code has its own table, so text() never needs the German fallback for them.
     */
    val codes = listOf("de", "ru", "en", "th")
    /**
     * Two-step lookup: an unknown language such as "fr" selects the German table, so text("title",
     * "fr") gives "Deine Entscheidungen"; a key absent from the chosen table, such as
     * text("missing", "en"), returns "missing" rather than the German entry. getValue succeeds
     * here because the table always contains "de".
     */
    fun text(key: String, language: String = "de"): String =
        (copy[language] ?: copy.getValue("de"))[key] ?: key

    /**
     * Every language table uses the same set of keys, so switching language never changes which
     * keys resolve; a key added to one table but not the others shows as the raw key in those
     * languages, not as German text.
     */
    private val copy = mapOf(
        "de" to mapOf("title" to "Deine Entscheidungen", "intro" to "Privat auf diesem Gerät. Pläne sind keine Besuche.", "products" to "Produkte", "plans" to "Studio-Pläne", "visits" to "Deine bisherigen Besuche", "visitsIntro" to "Nur von dir dokumentierte Besuche. Wünsche sind keine Historie.", "empty" to "Noch keine Einträge.", "try" to "Möchte hin", "return" to "Wieder hin", "regular" to "Nur regulär", "avoid" to "Eher meiden", "repeat" to "Wieder kaufen", "remember" to "Merken", "remove" to "Plan entfernen", "all" to "Alle", "manual" to "Eigener Studioname", "choose" to "Studio auswählen", "future" to "Künftig wieder hin", "openVisit" to "Besuch öffnen", "openProduct" to "Produkt öffnen", "productSaved" to "Gemerkt", "experienceYes" to "Schon gehabt", "experienceNo" to "Noch nicht probiert", "experienceUnknown" to "Noch nicht dokumentiert", "unknownSource" to "Quelle unbekannt", "unknownStudio" to "Studio ohne Namen", "unknownProduct" to "Produkt ohne Namen", "productTry" to "Probieren"),
        "en" to mapOf("title" to "Your decisions", "intro" to "Private on this device. Plans are not visits.", "products" to "Products", "plans" to "Studio plans", "visits" to "Your past visits", "visitsIntro" to "Only visits you recorded. Wishes are not history.", "empty" to "No entries yet.", "try" to "Want to go", "return" to "Return", "regular" to "Regular only", "avoid" to "Avoid", "repeat" to "Buy again", "remember" to "Remember", "remove" to "Remove plan", "all" to "All", "manual" to "Own studio name", "choose" to "Select studio", "future" to "Plan to return", "openVisit" to "Open visit", "openProduct" to "Open product", "productSaved" to "Remembered", "experienceYes" to "Already tried", "experienceNo" to "Not tried yet", "experienceUnknown" to "Not documented yet", "unknownSource" to "Source unknown", "unknownStudio" to "Unnamed studio", "unknownProduct" to "Unnamed product", "productTry" to "Try"),
        "ru" to mapOf("title" to "Ваши решения", "intro" to "Приватно на этом устройстве. Планы — не посещения.", "products" to "Товары", "plans" to "Планы студий", "visits" to "Ваши прошлые посещения", "visitsIntro" to "Только записанные вами посещения. Желания — не история.", "empty" to "Записей пока нет.", "try" to "Хочу пойти", "return" to "Пойти снова", "regular" to "Только обычный массаж", "avoid" to "Лучше избегать", "repeat" to "Купить снова", "remember" to "Запомнить", "remove" to "Удалить план", "all" to "Все", "manual" to "Своё название студии", "choose" to "Выбрать студию", "future" to "Планировать снова", "openVisit" to "Открыть посещение", "openProduct" to "Открыть товар", "productSaved" to "Сохранено", "experienceYes" to "Уже пробовал(а)", "experienceNo" to "Ещё не пробовал(а)", "experienceUnknown" to "Ещё не записано", "unknownSource" to "Источник неизвестен", "unknownStudio" to "Студия без названия", "unknownProduct" to "Товар без названия", "productTry" to "Попробовать"),
        "th" to mapOf("title" to "การตัดสินใจของคุณ", "intro" to "เป็นส่วนตัวบนอุปกรณ์นี้ แผนไม่ใช่การไปใช้บริการ", "products" to "สินค้า", "plans" to "แผนสำหรับสตูดิโอ", "visits" to "การไปใช้บริการที่ผ่านมา", "visitsIntro" to "เฉพาะการไปใช้บริการที่คุณบันทึก ความต้องการไม่ใช่ประวัติ", "empty" to "ยังไม่มีรายการ", "try" to "อยากไป", "return" to "ไปอีกครั้ง", "regular" to "นวดทั่วไปเท่านั้น", "avoid" to "ควรหลีกเลี่ยง", "repeat" to "ซื้ออีกครั้ง", "remember" to "บันทึกไว้", "remove" to "ลบแผน", "all" to "ทั้งหมด", "manual" to "ชื่อสตูดิโอของคุณ", "choose" to "เลือกสตูดิโอ", "future" to "วางแผนไปอีกครั้ง", "openVisit" to "เปิดบันทึกการไปใช้บริการ", "openProduct" to "เปิดสินค้า", "productSaved" to "บันทึกแล้ว", "experienceYes" to "เคยลองแล้ว", "experienceNo" to "ยังไม่เคยลอง", "experienceUnknown" to "ยังไม่ได้บันทึก", "unknownSource" to "ไม่ทราบแหล่งข้อมูล", "unknownStudio" to "สตูดิโอไม่มีชื่อ", "unknownProduct" to "สินค้าไม่มีชื่อ", "productTry" to "อยากลอง")
    )
}
