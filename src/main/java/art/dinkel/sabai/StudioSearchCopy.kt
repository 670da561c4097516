/*
 * Holds the user-facing wording for a studio search screen in four languages and returns one
 * string for a given message key and language code. A call to text resolves in two steps. First it
 * picks a language table, then the message within that table. The only state is one read-only
 * nested map, built once, so calls need no particular order and never change anything. The strings
 * describe one-time consent for using location or a typed place, a fixed place choice for users
 * without location, the limits of loaded OSM results and OpenStreetMap attribution. They only
 * state figures such as 4 km and 60 records; nothing here applies those limits.
 */
package art.dinkel.sabai

/**
 * Being a Kotlin object, this has a single instance that is created on first access and shared by
 * every caller. text is a pure lookup, so calling it from any screen or thread reads the same
 * tables without side effects.
 */
object StudioSearchCopy {
  private val copies: Map<String, Map<String, String>> = mapOf(
    "de" to mapOf(
      "title" to "Zeit für eine Pause",
      "intro" to "Finde ein Studio. Behalte deinen Eindruck.",
      "near" to "Studios in deiner Nähe?",
      "consent" to "Einmalige Studiosuche: Koordinaten werden an den Suchdienst gesendet. Getrennt von einer privaten Besuchssitzung.",
      "gps" to "Zustimmen · Standort einmal verwenden",
      "hua" to "Ohne Standort: Hua Hin",
      "street" to "Straße oder Ort",
      "search" to "An diesem Ort suchen",
      "name" to "Studioname in OSM-Ergebnissen",
      "scope" to "Nur geladene OSM-Ergebnisse: bis 4 km, höchstens 60 Einträge. Keine vollständige Liste; keine Qualitäts- oder Öffnungsgarantie. Namen vor Ort bestätigen.",
      "empty" to "Keine passenden geladenen OSM-Einträge. Eigenen Studionamen unten verwenden.",
      "initial" to "Standort freiwillig. Hua Hin oder einen eigenen Namen verwenden.",
      "loading" to "OSM-Suche läuft …",
      "failed" to "Standort oder Suche nicht verfügbar. Hua Hin oder eigenen Namen verwenden.",
      "reuse" to "Deine Studios wiederverwenden",
      "repeat" to "Wie letztes Mal",
      "manualVisit" to "Besuch manuell eintragen",
      "confirm" to "Ist das dein Studio?",
      "compare" to "Name und Standort mit dem Schild vor Ort vergleichen.",
      "yes" to "Besuch für dieses Studio erfassen",
      "close" to "Schließen",
      "source" to "© OpenStreetMap-Mitwirkende · ODbL. Einträge können veraltet sein.",
      "address" to "Adresse nicht verifiziert",
      "distance" to "Entfernung unbekannt",
      "meters" to "m Luftlinie",
      "sourceUnverified" to "Öffentliche Quelle, nicht vor Ort geprüft; Eintrag kann veraltet sein. Aktueller Betrieb nicht bestätigt.",
      "placeConsent" to "Der Ortsname wird an Sabai und den Ortsuchdienst gesendet. Kein GPS-Zugriff."
    ),
    "en" to mapOf(
      "title" to "Time for a break",
      "intro" to "Find a studio. Keep your own impressions.",
      "near" to "Studios near you?",
      "consent" to "One-time studio search: coordinates are sent to the search service. Separate from a private visit session.",
      "gps" to "Consent · use location once",
      "hua" to "Without location: Hua Hin",
      "street" to "Street or place",
      "search" to "Search at this place",
      "name" to "Studio name in OSM results",
      "scope" to "Loaded OSM results only: within 4 km, at most 60 records. Not a complete list; no quality or opening guarantee. Confirm names on site.",
      "empty" to "No matching loaded OSM records. Use your own studio name below.",
      "initial" to "Location is optional. Use Hua Hin or your own name.",
      "loading" to "Searching OSM …",
      "failed" to "Location or search unavailable. Use Hua Hin or your own name.",
      "reuse" to "Reuse your studios",
      "repeat" to "Like last time",
      "manualVisit" to "Record a visit manually",
      "confirm" to "Is this your studio?",
      "compare" to "Compare the name and location with the sign on site.",
      "yes" to "Record a visit to this studio",
      "close" to "Close",
      "source" to "© OpenStreetMap contributors · ODbL. Records may be outdated.",
      "address" to "Address unverified",
      "distance" to "Distance unknown",
      "meters" to "m straight-line",
      "sourceUnverified" to "Public source, not checked on site; record may be stale. Current operation is not confirmed.",
      "placeConsent" to "The place name is sent to Sabai and the place search service. No GPS access."
    ),
    "ru" to mapOf(
      "title" to "Время отдохнуть",
      "intro" to "Найдите студию. Сохраните свои впечатления.",
      "near" to "Студии рядом?",
      "consent" to "Однократный поиск студий: координаты отправляются сервису поиска. Отдельно от приватной сессии посещения.",
      "gps" to "Согласен · использовать геопозицию один раз",
      "hua" to "Без геопозиции: Хуахин",
      "street" to "Улица или место",
      "search" to "Искать в этом месте",
      "name" to "Название студии в результатах OSM",
      "scope" to "Только загруженные результаты OSM: до 4 км, максимум 60 записей. Список неполный; качество и часы работы не гарантированы. Проверяйте названия на месте.",
      "empty" to "Нет подходящих загруженных записей OSM. Укажите своё название студии ниже.",
      "initial" to "Геопозиция необязательна. Выберите Хуахин или своё название.",
      "loading" to "Поиск OSM …",
      "failed" to "Геопозиция или поиск недоступны. Выберите Хуахин или своё название.",
      "reuse" to "Ваши студии",
      "repeat" to "Как в прошлый раз",
      "manualVisit" to "Записать посещение вручную",
      "confirm" to "Это ваша студия?",
      "compare" to "Сравните название и место с вывеской.",
      "yes" to "Записать посещение этой студии",
      "close" to "Закрыть",
      "source" to "© Участники OpenStreetMap · ODbL. Записи могут быть устаревшими.",
      "address" to "Адрес не проверен",
      "distance" to "Расстояние неизвестно",
      "meters" to "м по прямой",
      "sourceUnverified" to "Открытый источник, без проверки на месте; запись может устареть. Текущая работа не подтверждена.",
      "placeConsent" to "Название места отправляется Sabai и сервису поиска мест. Без доступа к GPS."
    ),
    "th" to mapOf(
      "title" to "ถึงเวลาพัก",
      "intro" to "ค้นหาสตูดิโอ เก็บความประทับใจของคุณ",
      "near" to "สตูดิโอใกล้คุณ?",
      "consent" to "ค้นหาสตูดิโอครั้งเดียว: ส่งพิกัดไปยังบริการค้นหา แยกจากเซสชันการไปใช้บริการส่วนตัว",
      "gps" to "ยินยอม · ใช้ตำแหน่งครั้งเดียว",
      "hua" to "ไม่ใช้ตำแหน่ง: หัวหิน",
      "street" to "ถนนหรือสถานที่",
      "search" to "ค้นหาที่สถานที่นี้",
      "name" to "ชื่อสตูดิโอในผลลัพธ์ OSM",
      "scope" to "เฉพาะผลลัพธ์ OSM ที่โหลด: ภายใน 4 กม. ไม่เกิน 60 รายการ ไม่ใช่รายการครบทั้งหมด ไม่รับประกันคุณภาพหรือเวลาเปิด โปรดยืนยันชื่อในสถานที่จริง",
      "empty" to "ไม่มีรายการ OSM ที่โหลดตรงกับชื่อ ใช้ชื่อสตูดิโอของคุณด้านล่าง",
      "initial" to "ตำแหน่งเป็นทางเลือก ใช้หัวหินหรือชื่อของคุณ",
      "loading" to "กำลังค้นหา OSM …",
      "failed" to "ตำแหน่งหรือการค้นหาไม่พร้อม ใช้หัวหินหรือชื่อของคุณ",
      "reuse" to "สตูดิโอของคุณ",
      "repeat" to "เหมือนครั้งก่อน",
      "manualVisit" to "บันทึกการไปใช้บริการเอง",
      "confirm" to "นี่คือสตูดิโอของคุณหรือไม่?",
      "compare" to "เปรียบเทียบชื่อและตำแหน่งกับป้ายในสถานที่จริง",
      "yes" to "บันทึกการไปใช้บริการที่นี่",
      "close" to "ปิด",
      "source" to "© ผู้ร่วมให้ข้อมูล OpenStreetMap · ODbL รายการอาจล้าสมัย",
      "address" to "ยังไม่ยืนยันที่อยู่",
      "distance" to "ไม่ทราบระยะทาง",
      "meters" to "ม. แนวเส้นตรง",
      "sourceUnverified" to "แหล่งข้อมูลสาธารณะ ไม่ได้ตรวจสอบในสถานที่ รายการอาจล้าสมัย ไม่ยืนยันการเปิดให้บริการปัจจุบัน",
      "placeConsent" to "ส่งชื่อสถานที่ให้ Sabai และบริการค้นหาสถานที่ ไม่เข้าถึง GPS"
    )
  )
  // Unknown languages fall back to German; unknown keys return the key itself.
  fun text(key: String, language: String = "de") = (copies[language] ?: copies.getValue("de"))[key] ?: key
}
