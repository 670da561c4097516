/*
 * Returns fixed interface text for a researched-studio catalog in Thai, English, German and
 * Russian. The key list and the per-language string lists are parallel, so a key's position in the
 * key list picks the matching string in each language. The key "minutes" sits outside that list
 * and is answered from its own small map.
 */
package art.dinkel.sabai

object ResearchedStudioCopy {
    /**
     * The order here defines the index into every language list below: a new key must get its
     * string at the same position in all four lists, or lookups return the wrong text or fail.
     */
    val keys = listOf(
        "regionalCatalog", "regionalScope", "catalogName", "catalogEmpty",
        "merchantInformation", "verifiedAt", "phone", "openingHours", "services",
        "missing", "originalSourceTerms", "source", "website", "maps", "catalogUnavailable",
    )
    /**
     * Maps each language code to its 15 strings, ordered exactly like keys.
     */
    private val copy = mapOf(
        "th" to listOf(
            "สตูดิโอที่ค้นคว้า · หัวหิน",
            "รายการค้นคว้าในหัวหินและพื้นที่ใกล้เคียงที่ระบุชัดเจน ไม่ใช่รายชื่อครบทั้งหมดหรือการค้นหาใกล้ตัวในรัศมี 4 กม.",
            "ชื่อสตูดิโอในรายการที่โหลด", "ไม่พบสตูดิโอที่ตรงกับคำค้น เปลี่ยนคำค้นหรือใช้ชื่อของคุณ",
            "ข้อมูลเว็บไซต์/ผู้ให้บริการ ไม่รับประกันราคา ความพร้อม เวลาเปิด หรือคุณภาพ โปรดยืนยันที่สถานที่จริง",
            "ตรวจสอบเมื่อ", "โทรศัพท์", "เวลาเปิด", "บริการตามแหล่งข้อมูล", "ไม่มีหลักฐาน",
            "คำต้นฉบับจากแหล่งข้อมูล (ไม่ได้แปล)", "เปิดแหล่งข้อมูล", "เปิดเว็บไซต์", "เปิดใน Google Maps",
            "รายการค้นคว้าออฟไลน์ไม่พร้อม ใช้การค้นหา OSM หรือชื่อของคุณ",
        ),
        "en" to listOf(
            "Researched studios · Hua Hin",
            "Regional research catalog: Hua Hin and explicitly named surroundings. Not a complete directory or a 4 km nearby search.",
            "Studio name in loaded catalog", "No matching researched studios. Change the search or use your own name.",
            "Website/merchant information; prices, availability, opening hours and quality are not guaranteed. Confirm on site.",
            "Verified on", "Phone", "Opening hours", "Services from source", "Not evidenced",
            "Original source terms (not translated)", "Open source", "Open website", "Open in Google Maps",
            "Offline research catalog unavailable. Use OSM search or your own name.",
        ),
        "de" to listOf(
            "Recherchierte Studios · Hua Hin",
            "Regionaler Recherchebestand: Hua Hin und ausdrücklich benannte Umgebung. Kein vollständiges Verzeichnis, keine 4-km-Nähesuche.",
            "Studioname im geladenen Bestand", "Keine passenden recherchierten Studios. Suchtext ändern oder eigenen Namen verwenden.",
            "Website-/Anbieterangaben; Preise, Verfügbarkeit, Öffnungszeiten und Qualität nicht garantiert. Vor Ort bestätigen.",
            "Geprüft am", "Telefon", "Öffnungszeiten", "Leistungen laut Quelle", "Nicht belegt",
            "Originalbegriffe der Quelle (nicht übersetzt)", "Quelle öffnen", "Website öffnen",
            "In Google Maps öffnen", "Recherchebestand offline nicht verfügbar. OSM-Suche oder eigenen Namen verwenden.",
        ),
        "ru" to listOf(
            "Исследованные студии · Хуахин",
            "Региональный каталог: Хуахин и явно указанные окрестности. Не полный справочник и не поиск рядом в радиусе 4 км.",
            "Название студии в загруженном каталоге", "Нет подходящих исследованных студий. Измените запрос или укажите своё название.",
            "Данные сайта/продавца; цены, доступность, часы работы и качество не гарантированы. Уточните на месте.",
            "Проверено", "Телефон", "Часы работы", "Услуги по источнику", "Нет подтверждения",
            "Оригинальные термины источника (без перевода)", "Открыть источник", "Открыть сайт",
            "Открыть в Google Maps", "Офлайн-каталог недоступен. Используйте поиск OSM или своё название.",
        ),
    )

    /**
     * For example, text("phone", "en") finds "phone" at index 6 and returns "Phone", while
     * text("phone", "fr") reads the German list and returns "Telefon".
     */
    fun text(key: String, language: String): String =
        if (key == "minutes") mapOf("de" to "Min.", "en" to "min", "ru" to "мин.", "th" to "นาที")[language] ?: "Min."
        else {
            // Unknown languages fall back to German; unknown keys are rejected.
            val list = copy[language] ?: copy.getValue("de")
            // indexOf gives -1 when the key is missing and matches case-sensitively.
            val index = keys.indexOf(key)
            // Fails with IllegalArgumentException before list[-1] can be reached.
            require(index >= 0)
            list[index]
        }
}
