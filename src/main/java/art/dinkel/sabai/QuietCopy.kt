/*
 * Supplies short progress and help texts for app tasks in four languages, one chosen by key and
 * language code. Each key in the private map leads to a list of four strings in a fixed order.
 * text picks the slot in that list from the language code, and falls back to the first slot for
 * any code it does not know. keys exposes the known keys, so callers can check a key before
 * asking, since an unknown key makes text throw.
 */
package art.dinkel.sabai

/**
 * As an object, its map is built once, on first use of any member, and is shared by every caller.
 */
object QuietCopy {
    /**
     * Example: text("search", "th") selects index 3, the Thai entry. text("search", "fr") selects
     * index 0, the German entry.
     */
    fun text(key: String, language: String): String {
        // getValue throws NoSuchElementException for an absent key, so a missing text fails at
        // once instead of yielding null or a blank.
        val values = labels.getValue(key)
        // Matching is exact and case-sensitive: "EN" or "en-GB" match no branch and select slot 0.
        // These numbers must follow the order of the strings in every list below.
        val index = when (language) {
            "ru" -> 1
            "en" -> 2
            "th" -> 3
            else -> 0
        }
        // Every list in labels holds exactly four entries, so indexes 0 to 3 stay in range. A list
        // with fewer entries would throw IndexOutOfBoundsException here for the higher slots.
        return values[index]
    }

    /**
     * This is a computed getter, so it reads labels on each access. It does not store a copy while
     * the object initialises, when labels, declared further down, would not yet be set.
     */
    val keys: Set<String> get() = labels.keys

    /**
     * Each list holds German at slot 0, Russian at 1, English at 2 and Thai at 3, matching the
     * indexes in text. A new key needs all four entries in that order. A new language needs an
     * extra entry in every list and a new branch in text. mapOf keeps only the last pair for a
     * repeated key, so keys must stay unique. Entries ending in an ellipsis are progress messages;
     * the keys ending in Help hold longer notes.
     */
    private val labels = mapOf(
        "vaultOpen" to listOf(
            "Privates Journal öffnen …",
            "Открываем личный журнал …",
            "Opening private journal …",
            "กำลังเปิดบันทึกส่วนตัว …",
        ),
        "vaultHelp" to listOf(
            "Deine Einträge bleiben auf diesem Gerät. Nicht löschen oder neu installieren, wenn das Öffnen fehlschlägt.",
            "Записи остаются на этом устройстве. При ошибке не удаляйте данные и не переустанавливайте приложение.",
            "Your entries stay on this device. If opening fails, do not clear data or reinstall.",
            "รายการของคุณอยู่ในอุปกรณ์นี้ หากเปิดไม่สำเร็จ อย่าล้างข้อมูลหรือติดตั้งใหม่",
        ),
        "cacheRead" to listOf(
            "Gespeicherten Katalog öffnen …",
            "Открываем сохранённый каталог …",
            "Opening cached catalogue …",
            "กำลังเปิดแค็ตตาล็อกที่บันทึกไว้ …",
        ),
        "bundle" to listOf(
            "Offline-Artikel vorbereiten …",
            "Подготавливаем офлайн-товары …",
            "Preparing offline articles …",
            "กำลังเตรียมรายการออฟไลน์ …",
        ),
        "catalogStatus" to listOf(
            "Katalogstand prüfen …",
            "Проверяем обновления каталога …",
            "Checking catalogue updates …",
            "กำลังตรวจสอบการอัปเดตแค็ตตาล็อก …",
        ),
        "download" to listOf(
            "Artikel laden …",
            "Загружаем товары …",
            "Downloading articles …",
            "กำลังดาวน์โหลดรายการสินค้า …",
        ),
        "cacheWrite" to listOf(
            "Katalog lokal sichern …",
            "Сохраняем каталог на устройстве …",
            "Saving catalogue on device …",
            "กำลังบันทึกแค็ตตาล็อกในอุปกรณ์ …",
        ),
        "index" to listOf(
            "Artikelsuche vorbereiten …",
            "Подготавливаем поиск товаров …",
            "Preparing article search …",
            "กำลังเตรียมการค้นหาสินค้า …",
        ),
        "search" to listOf(
            "Im geladenen Katalog suchen …",
            "Ищем в загруженном каталоге …",
            "Searching loaded catalogue …",
            "กำลังค้นหาในแค็ตตาล็อกที่โหลดแล้ว …",
        ),
        "refreshHelp" to listOf(
            "Aktualisierung · vorhandene Artikel bleiben nutzbar.",
            "Обновление · сохранённые товары остаются доступны.",
            "Refreshing · existing articles remain available.",
            "กำลังอัปเดต · ยังใช้รายการสินค้าที่มีอยู่ได้",
        ),
        "lookup" to listOf(
            "Barcode prüfen …",
            "Проверяем штрихкод …",
            "Checking barcode …",
            "กำลังตรวจสอบบาร์โค้ด …",
        ),
        "photoPrepare" to listOf(
            "Foto für die erlaubte Übertragung vorbereiten …",
            "Подготавливаем фото для разрешённой отправки …",
            "Preparing photo for the approved transfer …",
            "กำลังเตรียมภาพสำหรับการส่งที่อนุญาต …",
        ),
        "photoUpload" to listOf(
            "Foto senden und unbestätigte Erklärung laden …",
            "Отправляем фото и загружаем неподтверждённое описание …",
            "Sending photo and loading unconfirmed explanation …",
            "กำลังส่งภาพและโหลดคำอธิบายที่ยังไม่ยืนยัน …",
        ),
        "share" to listOf(
            "Nur freigegebene Sterne veröffentlichen …",
            "Публикуем только разрешённую оценку …",
            "Publishing only approved stars …",
            "กำลังเผยแพร่เฉพาะคะแนนที่อนุญาต …",
        ),
        "withdraw" to listOf(
            "Öffentliche Bewertung zurücknehmen …",
            "Удаляем публичную оценку …",
            "Withdrawing public rating …",
            "กำลังถอนคะแนนสาธารณะ …",
        ),
        "community" to listOf(
            "Öffentliche Bewertungen laden …",
            "Загружаем публичные оценки …",
            "Loading public ratings …",
            "กำลังโหลดคะแนนสาธารณะ …",
        ),
        "geocoder" to listOf(
            "Suchgebiet finden …",
            "Находим район поиска …",
            "Finding search area …",
            "กำลังค้นหาพื้นที่ค้นหา …",
        ),
        "studios" to listOf(
            "Studios im gewählten Gebiet laden …",
            "Загружаем студии в выбранном районе …",
            "Loading studios in chosen area …",
            "กำลังโหลดร้านในพื้นที่ที่เลือก …",
        ),
        "location" to listOf(
            "Einmaligen Standort abwarten …",
            "Ожидаем разовое местоположение …",
            "Waiting for one-time location …",
            "กำลังรอตำแหน่งครั้งเดียว …",
        ),
        "encrypt" to listOf(
            "Sicherung verschlüsseln …",
            "Шифруем резервную копию …",
            "Encrypting backup …",
            "กำลังเข้ารหัสข้อมูลสำรอง …",
        ),
        "decrypt" to listOf(
            "Sicherung entschlüsseln und prüfen …",
            "Расшифровываем и проверяем копию …",
            "Decrypting and validating backup …",
            "กำลังถอดรหัสและตรวจสอบข้อมูลสำรอง …",
        ),
        "export" to listOf(
            "Geschützte Datei schreiben …",
            "Записываем защищённый файл …",
            "Writing protected file …",
            "กำลังเขียนไฟล์ที่ป้องกัน …",
        ),
        "import" to listOf(
            "Geprüfte Einträge lokal zusammenführen …",
            "Объединяем проверенные записи на устройстве …",
            "Merging validated entries on device …",
            "กำลังรวมรายการที่ตรวจสอบแล้วในอุปกรณ์ …",
        ),
        "backupRead" to listOf(
            "Sicherungsdatei lesen …",
            "Читаем файл резервной копии …",
            "Reading backup file …",
            "กำลังอ่านไฟล์สำรอง …",
        ),
    )
}
