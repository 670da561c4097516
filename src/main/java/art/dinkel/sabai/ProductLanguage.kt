/*
 * Holds the app's fixed UI strings and category labels in German, Russian, English and Thai, and
 * resolves product fields to the chosen language. Every lookup first normalizes the language code,
 * then uses that code's position in codes as the index into a four-entry list built by values.
 * Category labels are matched to categories by position. field reads a product JSONObject in three
 * steps: its per-language translations, then the Thai original-name case, then the raw field or a
 * localized placeholder. It reports in Field whether the value is untranslated source text.
 */
package art.dinkel.sabai

import org.json.JSONObject

object ProductLanguage {
    /**
     * The position of each code is the index used in every list built by values, so this order
     * must match that helper's parameter order.
     */
    val codes = listOf("de", "ru", "en", "th")
    val names = listOf("Deutsch (DE)", "Русский (RU)", "English (EN)", "ไทย (TH)")
    /**
     * Kept parallel to categoryNames: 14 keys and 14 label lists in the same order. The last key,
     * "other", is also the fallback for any unknown category.
     */
    val categories = listOf("drinks", "snacks", "meals", "sweet", "care", "household", "electronics", "fashion", "baby", "pets", "health", "stationery", "sports", "other")
    /**
     * Returns the four strings in the same de, ru, en, th order as codes, so codes.indexOf(lang)
     * picks the matching translation.
     */
    private fun values(de: String, ru: String, en: String, th: String) = listOf(de, ru, en, th)
    /**
     * Each key maps to a list from values. A key missing here makes text throw, because it uses
     * getValue rather than a nullable get.
     */
    private val labels = mapOf(
        "confirmBarcode" to values("Dieses Produkt dem Barcode zuordnen & privat merken", "Подтвердить товар для штрихкода и сохранить приватно", "Confirm this product for the barcode and save privately", "ยืนยันสินค้านี้สำหรับบาร์โค้ดและบันทึกเป็นส่วนตัว"), "discover" to values("Entdecken", "Открывать", "Discover", "ค้นพบ"), "community" to values("Community", "Сообщество", "Community", "ชุมชน"), "favorites" to values("Merkliste", "Избранное", "Saved", "รายการโปรด"), "exploreTitle" to values("Was entdeckst du heute?", "Что откроете сегодня?", "What will you discover?", "วันนี้จะค้นพบอะไร?"), "barcodeAction" to values("Barcode scannen", "Сканировать штрихкод", "Scan barcode", "สแกนบาร์โค้ด"), "photoAction" to values("Foto", "Фото", "Photo", "ถ่ายภาพ"), "scanPrompt" to values("Barcode in den Rahmen halten", "Поместите штрихкод в рамку", "Place barcode in the frame", "วางบาร์โค้ดในกรอบ"), "recovery" to values("Barcode noch nicht zugeordnet. Foto machen oder Namen suchen.", "Штрихкод ещё не сопоставлен. Сделайте фото или найдите по названию.", "Barcode not linked yet. Try a photo or search by name.", "ยังไม่เชื่อมโยงบาร์โค้ด ลองถ่ายภาพหรือค้นหาชื่อ"), "experiencedYes" to values("Schon gehabt", "Уже пробовали", "Tried before", "เคยลองแล้ว"), "experiencedNo" to values("Noch nicht probiert", "Ещё не пробовали", "Not tried yet", "ยังไม่เคยลอง"), "experiencedUnknown" to values("Noch nicht dokumentiert", "Ещё не отмечено", "Not recorded yet", "ยังไม่ได้บันทึก"), "experienceQuestion" to values("Schon probiert oder benutzt?", "Уже пробовали или использовали?", "Have you tried or used it?", "เคยลองหรือใช้แล้วหรือยัง?"), "saved" to values("Privat gemerkt", "Сохранено приватно", "Saved privately", "บันทึกเป็นส่วนตัวแล้ว"), "coverage" to values("Quellkatalog · keine bestätigte Filialverfügbarkeit", "Каталог источника · наличие в филиале не подтверждено", "Source catalog · store availability unconfirmed", "แค็ตตาล็อกจากแหล่งข้อมูล · ยังไม่ยืนยันสินค้าที่สาขา"), "language" to values("Produktsprache", "Язык товаров", "Product language", "ภาษาของสินค้า"), "pending" to values("Übersetzung ausstehend · Originaltext", "Перевод ожидается · исходный текст", "Translation pending · original text", "รอการแปล · ข้อความต้นฉบับ"), "unknown" to values("Nicht verifiziert – Verpackung prüfen", "Не проверено — проверьте упаковку", "Not verified — check packaging", "ยังไม่ยืนยัน — ตรวจสอบบรรจุภัณฑ์"), "warning" to values("Zutaten, Allergene und Anwendung auf der Originalverpackung prüfen. Keine bestätigte Filialverfügbarkeit.", "Проверяйте состав, аллергены и способ применения на оригинальной упаковке. Наличие в магазине не подтверждено.", "Check ingredients, allergens and usage on the original packaging. Store availability is not confirmed.", "ตรวจสอบส่วนผสม สารก่อภูมิแพ้ และวิธีใช้บนบรรจุภัณฑ์ต้นฉบับ ยังไม่ยืนยันว่ามีสินค้าที่สาขา"), "inactive" to values("Quelle führt diesen Artikel nicht mehr aktiv. Dein gespeicherter Fund bleibt erhalten.", "Источник больше не предлагает этот товар. Ваша сохранённая запись остаётся.", "The source no longer lists this item as active. Your saved record is retained.", "แหล่งข้อมูลไม่แสดงสินค้านี้ว่าใช้งานอยู่ รายการที่คุณบันทึกไว้ยังคงอยู่"), "description" to values("Was ist das?", "Что это?", "What is it?", "นี่คืออะไร?"), "usage" to values("Anwendung", "Применение", "Usage", "วิธีใช้"), "ingredients" to values("Zutaten / Inhaltsstoffe", "Состав", "Ingredients", "ส่วนผสม"), "allergens" to values("Allergene / Hinweise", "Аллергены / предупреждения", "Allergens / warnings", "สารก่อภูมิแพ้ / ข้อควรระวัง"), "nutrition" to values("Nährwerte", "Пищевая ценность", "Nutrition", "ข้อมูลโภชนาการ"), "source" to values("Quelle", "Источник", "Source", "แหล่งข้อมูล"), "openSource" to values("Originalquelle öffnen ↗", "Открыть источник ↗", "Open original source ↗", "เปิดแหล่งข้อมูลต้นฉบับ ↗"), "private" to values("Privat merken", "Сохранить приватно", "Save privately", "บันทึกเป็นส่วนตัว"), "try" to values("Probieren", "Попробовать", "Try", "ลอง"), "repeat" to values("Wieder kaufen", "Купить снова", "Buy again", "ซื้ออีก"), "avoid" to values("Meiden", "Избегать", "Avoid", "หลีกเลี่ยง"), "save" to values("Auf Merkliste speichern", "Сохранить в избранное", "Save to favorites", "บันทึกในรายการโปรด"), "confirmSave" to values("Ergebnis bestätigen & merken", "Подтвердить и сохранить", "Confirm result and save", "ยืนยันผลและบันทึก"), "impression" to values("Dein Eindruck", "Ваше впечатление", "Your impression", "ความเห็นของคุณ"), "share" to values("Nur Sterne öffentlich teilen …", "Опубликовать только оценку …", "Share only stars publicly …", "แชร์เฉพาะดาวต่อสาธารณะ …"),
        "stars" to values("Sterne", "звёзд", "stars", "ดาว"), "catalog" to values("7-Eleven entdecken", "Откройте 7-Eleven", "Explore 7-Eleven", "สำรวจ 7-Eleven"), "subtitle" to values("Wissen, was du in der Hand hast.", "Узнайте, что у вас в руках.", "Know what you are holding.", "รู้จักสินค้าที่อยู่ในมือคุณ"), "search" to values("Produkt suchen", "Поиск товара", "Search products", "ค้นหาสินค้า"), "scan" to values("Barcode scannen", "Сканировать штрихкод", "Scan barcode", "สแกนบาร์โค้ด"), "all" to values("Alle Kategorien", "Все категории", "All categories", "ทุกหมวดหมู่"), "searching" to values("Suche …", "Поиск …", "Searching …", "กำลังค้นหา …"), "empty" to values("Kein Treffer. Barcode, Foto oder eigenen Fund verwenden.", "Ничего не найдено. Используйте штрихкод, фото или свою запись.", "No match. Use a barcode, photo or manual entry.", "ไม่พบสินค้า ใช้บาร์โค้ด ภาพถ่าย หรือเพิ่มรายการเอง"), "results" to values("Treffer", "результатов", "results", "รายการ"), "back" to values("Zurück", "Назад", "Back", "กลับ"), "more" to values("Weitere 30", "Ещё 30", "Next 30", "อีก 30 รายการ"), "manual" to values("Eigenen Fund anlegen", "Добавить свою находку", "Add your own find", "เพิ่มสินค้าที่พบเอง"), "packName" to values("Name von der Packung", "Название на упаковке", "Name on packaging", "ชื่อบนบรรจุภัณฑ์"), "view" to values("Fund ansehen", "Посмотреть", "View find", "ดูสินค้า"), "remove" to values("Aus Merkliste entfernen", "Удалить из избранного", "Remove from favorites", "ลบจากรายการโปรด")
    )
    /**
     * Entry i holds the four labels for categories[i], so adding a category means inserting at the
     * same position in both lists.
     */
    private val categoryNames = listOf(values("🥤 Getränke", "🥤 Напитки", "🥤 Drinks", "🥤 เครื่องดื่ม"), values("🥨 Snacks", "🥨 Закуски", "🥨 Snacks", "🥨 ขนมขบเคี้ยว"), values("🍜 Mahlzeiten", "🍜 Готовая еда", "🍜 Meals", "🍜 อาหาร"), values("🍫 Süßes", "🍫 Сладости", "🍫 Sweets", "🍫 ของหวาน"), values("🧴 Pflege", "🧴 Уход", "🧴 Personal care", "🧴 ของใช้ส่วนตัว"), values("🏠 Haushalt", "🏠 Для дома", "🏠 Household", "🏠 ของใช้ในบ้าน"), values("🔌 Elektronik", "🔌 Электроника", "🔌 Electronics", "🔌 อิเล็กทรอนิกส์"), values("👕 Mode", "👕 Одежда", "👕 Fashion", "👕 แฟชั่น"), values("🍼 Baby", "🍼 Для малышей", "🍼 Baby", "🍼 แม่และเด็ก"), values("🐾 Haustiere", "🐾 Для питомцев", "🐾 Pets", "🐾 สัตว์เลี้ยง"), values("🩹 Gesundheit", "🩹 Здоровье", "🩹 Health", "🩹 สุขภาพ"), values("✏️ Schreibwaren", "✏️ Канцтовары", "✏️ Stationery", "✏️ เครื่องเขียน"), values("⚽ Sport", "⚽ Спорт", "⚽ Sports", "⚽ กีฬา"), values("📦 Sonstiges", "📦 Прочее", "📦 Other", "📦 อื่น ๆ"))

    /**
     * Any null or unsupported code falls back to German. For example, "fr" gives "de", so the
     * indexOf calls below always get a value from 0 to 3 and never -1.
     */
    fun normalize(code: String?) = if (code in codes) code!! else "de"
    /**
     * Throws NoSuchElementException for a key not in labels. An unsupported language gets the
     * German text instead of failing.
     */
    fun text(key: String, lang: String): String = labels.getValue(key)[codes.indexOf(normalize(lang))]
    /**
     * Unknown category keys get the last label, "other". For example, "toys" with "en" gives index
     * -1, which becomes 13 and yields "📦 Other".
     */
    fun categoryLabel(category: String, lang: String): String {
        val index = categories.indexOf(category)
        return categoryNames[if (index >= 0) index else categories.lastIndex][codes.indexOf(normalize(lang))]
    }

    /**
     * Resolves key for display in lang and returns it with a flag saying whether it is
     * untranslated original text.
     */
    fun field(product: JSONObject, key: String, lang: String): Field {
        // A missing translations object, a missing language entry or a non-string value all give
        // null here, so the code falls through to the later steps.
        val translated = product.optJSONObject("translations")?.optJSONObject(normalize(lang))?.opt(key) as? String
        // The literal text "null" is treated the same as a missing or blank value, here and in
        // both fallbacks below. A real translation is not pending.
        if (!translated.isNullOrBlank() && translated != "null") return Field(translated, false)
        // Thai names of allonline items fall back to the source's original name
        if (key == "name" && normalize(lang) == "th" && product.optString("id").startsWith("allonline-")) {
            // originalName counts as a final value rather than pending text, so a Thai name taken
            // from it is shown without the pending flag.
            val source = (product.opt("originalName") as? String)?.takeIf { it.isNotBlank() && it != "null" }
            if (source != null) return Field(source, false)
        }
        // The product's own value for the key is the untranslated source text, used when no
        // translation applies.
        val source = (product.opt(key) as? String)?.takeIf { it.isNotBlank() && it != "null" }
        // pending is true only when source text is shown. When even that is missing, the value is
        // the localized "unknown" label with pending false. For example, a product with no "usage"
        // gives "Not verified — check packaging" in English.
        return Field(source ?: text("unknown", lang), source != null)
    }

    /**
     * value is always displayable text. pending marks that value as the product's untranslated
     * original field.
     */
    data class Field(val value: String, val pending: Boolean)
}
