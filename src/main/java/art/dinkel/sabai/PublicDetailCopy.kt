/*
 * Supplies localized labels for the public product detail view, looked up by key and language
 * code.
 */
package art.dinkel.sabai

internal object PublicDetailCopy {
    /**
     * Each list holds one entry per language, in the order of ProductLanguage.codes, so adding a
     * language means extending every list.
     */
    private val values = mapOf(
        "merchant" to listOf("Händlerbeschreibung", "Описание продавца", "Merchant description", "คำอธิบายจากผู้ขาย"),
        "loading" to listOf("Beschreibung wird geladen …", "Загрузка описания …", "Loading description …", "กำลังโหลดคำอธิบาย …"),
        "error" to listOf("Beschreibung gerade nicht erreichbar. Vorhandener Text bleibt erhalten.", "Описание сейчас недоступно. Сохранённый текст остаётся.", "Description unavailable. Existing text is retained.", "คำอธิบายไม่พร้อมใช้งาน ข้อความเดิมยังคงอยู่"),
        "missing" to listOf("Noch keine Händlerbeschreibung verfügbar.", "Описание продавца пока отсутствует.", "No merchant description available yet.", "ยังไม่มีคำอธิบายจากผู้ขาย"),
        "retry" to listOf("Erneut versuchen", "Повторить", "Retry", "ลองอีกครั้ง"),
        "refresh" to listOf("Aktualisieren", "Обновить", "Refresh", "รีเฟรช"),
        "source" to listOf("Quelle · ALL Online", "Источник · ALL Online", "Source · ALL Online", "แหล่งข้อมูล · ALL Online"),
        "at" to listOf("Abgerufen", "Получено", "Retrieved", "ดึงข้อมูลเมื่อ"),
        "original" to listOf("Originalsprache", "Язык оригинала", "Original language", "ภาษาต้นฉบับ"),
        "cached" to listOf("Lokaler Stand · Aktualisierung ausstehend", "Локальная копия · ожидается обновление", "Local copy · refresh pending", "สำเนาในเครื่อง · รอการรีเฟรช"),
    )

    /**
     * The code is normalized and its position in ProductLanguage.codes picks the entry; an unknown
     * key throws from getValue, and a code absent from codes gives index -1, which also throws.
     */
    fun text(key: String, lang: String): String =
        values.getValue(key)[ProductLanguage.codes.indexOf(ProductLanguage.normalize(lang))]
}
