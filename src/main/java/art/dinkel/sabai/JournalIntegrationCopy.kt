/*
 * Returns fixed interface strings by position in English, German, Russian or Thai. The index picks
 * the message and the language code picks the list. An unknown language code falls back to
 * English.
 */
package art.dinkel.sabai

object JournalIntegrationCopy {
    /**
     * The lookup for language "fr" is missing, so the English list is used: text(7, "fr") returns
     * "Delete local history…". An index outside 0..9 throws IndexOutOfBoundsException. Declaring
     * lines after this function is fine, because the object's properties are set up before any
     * call.
     */
    fun text(index: Int, language: String): String = (lines[language] ?: lines.getValue("en"))[index]

    /**
     * Each list has ten entries. The same index means the same message in every language, so a new
     * string must be added at the same position in all four lists. Otherwise callers get a
     * different message, or an out-of-range failure, for that language.
     */
    private val lines = mapOf(
        "en" to listOf("Open private decisions", "Conceal private decisions", "Private access is currently free. No purchase, expiry or automatic tracking.", "Location stays on this device only during a session you explicitly start. Stop from Studios or the notification. Studio search separately sends coordinates only on request.", "Ordinary treatment quality at this studio", "No previous ordinary-quality observations", "Previous observations", "Delete local history…", "History details and actions", "Conceal history details"),
        "de" to listOf("Private Entscheidungen öffnen", "Private Entscheidungen verbergen", "Der private Zugang ist derzeit kostenlos. Kein Kauf, Ablaufdatum oder automatisches Tracking.", "Standort bleibt nur während einer ausdrücklich gestarteten Sitzung auf diesem Gerät. Stopp unter Studios oder in der Benachrichtigung. Die separate Studiosuche sendet Koordinaten nur auf Anfrage.", "Gewöhnliche Behandlungsqualität in diesem Studio", "Keine früheren Angaben zur gewöhnlichen Qualität", "Frühere Beobachtungen", "Lokale Historie löschen …", "Historie: Details und Aktionen", "Historiedetails verbergen"),
        "ru" to listOf("Открыть личные решения", "Скрыть личные решения", "Личный доступ сейчас бесплатный. Без покупки, срока действия и автоматического отслеживания.", "Местоположение остаётся на устройстве только во время явно запущенного сеанса. Остановка в разделе студий или уведомлении. Отдельный поиск студий отправляет координаты только по запросу.", "Качество обычного массажа в этой студии", "Нет предыдущих оценок обычного качества", "Предыдущие наблюдения", "Удалить локальную историю…", "История: подробности и действия", "Скрыть подробности истории"),
        "th" to listOf("เปิดการตัดสินใจส่วนตัว", "ซ่อนการตัดสินใจส่วนตัว", "การเข้าถึงส่วนตัวฟรีในขณะนี้ ไม่มีการซื้อ วันหมดอายุ หรือการติดตามอัตโนมัติ", "ตำแหน่งอยู่ในอุปกรณ์นี้เฉพาะระหว่างเซสชันที่คุณเริ่มเองเท่านั้น หยุดจากสตูดิโอหรือการแจ้งเตือน การค้นหาสตูดิโอแยกต่างหากส่งพิกัดเฉพาะเมื่อร้องขอ", "คุณภาพการนวดทั่วไปในสตูดิโอนี้", "ยังไม่มีข้อมูลคุณภาพทั่วไปก่อนหน้า", "ข้อมูลที่บันทึกก่อนหน้า", "ลบประวัติในอุปกรณ์…", "รายละเอียดและการจัดการประวัติ", "ซ่อนรายละเอียดประวัติ"),
    )
}
