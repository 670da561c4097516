/*
 * Holds the fixed status strings for the catalogue screen, each key mapped to four translations in
 * German, Russian, English and Thai order; text picks one of them by language code.
 */
package art.dinkel.sabai

object CatalogStatusCopy {
  /**
   * Every list must keep the same four-entry order, because text indexes them by position.
   */
  private val messages: Map<String, List<String>> = mapOf(
    "loading" to listOf(
      "Vollständiger Offline-Katalog lädt …", "Загружается полный офлайн-каталог …",
      "Loading the complete offline catalogue …", "กำลังโหลดแค็ตตาล็อกออฟไลน์ทั้งหมด …"),
    "failed" to listOf(
      "Offline-Katalog nicht verfügbar · App neu starten", "Офлайн-каталог недоступен · перезапустите приложение",
      "Offline catalogue unavailable · restart the app", "แค็ตตาล็อกออฟไลน์ไม่พร้อมใช้งาน · เริ่มแอปใหม่"),
    "indexing" to listOf(
      "Produkte werden für die Suche vorbereitet …", "Товары подготавливаются для поиска …",
      "Preparing products for search …", "กำลังเตรียมสินค้าสำหรับการค้นหา …"),
    "bundled" to listOf(
      "Stand: vollständiger APK-Katalog", "Источник: полный каталог приложения",
      "Source: complete app catalogue", "แหล่งข้อมูล: แค็ตตาล็อกครบถ้วนในแอป"),
    "asOf" to listOf("Stand: ", "Обновлено: ", "As of: ", "ข้อมูล ณ: "),
    "items" to listOf("Artikel", "товаров", "products", "รายการ"),
    "updating" to listOf("aktualisiert …", "обновляется …", "updating …", "กำลังอัปเดต …"),
    "offline" to listOf("offline / letzter Stand", "офлайн / последние данные", "offline / last available version", "ออฟไลน์ / ข้อมูลล่าสุดที่มี"),
    "partial" to listOf("Quelle wird ergänzt", "источник дополняется", "source is being expanded", "กำลังเพิ่มข้อมูลจากแหล่งข้อมูล")
  )

  fun text(key: String, language: String): String {
    // An unknown code such as "fr" gives indexOf -1, so takeIf falls back to index 2, English;
    // "th" gives 3.
    val index = listOf("de", "ru", "en", "th").indexOf(language).takeIf { it >= 0 } ?: 2
    // getValue throws NoSuchElementException for a key that is missing from the map.
    return messages.getValue(key)[index]
  }
}
