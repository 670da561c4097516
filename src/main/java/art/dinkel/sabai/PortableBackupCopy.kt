/*
 * Holds the fixed interface text for an encrypted private backup screen in German, English,
 * Russian and Thai, and returns one string for a key and a language code. The `copy` table is
 * built once, and every lookup goes through `text`. That method falls back to German when the
 * language or key is not found. The object keeps no mutable state, so callers may use it in any
 * order.
 */
package art.dinkel.sabai

object PortableBackupCopy {
    /**
     * Outer keys are language codes, and inner keys name one piece of text each. Each of the four
     * languages defines the same 17 keys, from "title" to "strong". A key added to any other
     * language must also be added to "de", because `text` uses "de" as its fallback.
     */
    private val copy: Map<String, Map<String, String>> = mapOf(
        "de" to mapOf(
            "title" to "Verschlüsselte private Sicherung",
            "info" to "Nur private Produkte, Besuche und Studio-Pläne. Kein Konto-Sync, keine Zugangsdaten oder laufenden Sitzungen. Die Datei bleibt bei dir. Ohne Passphrase ist sie nicht wiederherstellbar. Bestehende Einträge bleiben bei gleichen IDs unverändert.",
            "password" to "Passphrase",
            "repeat" to "Passphrase wiederholen",
            "export" to "Sicherung speichern",
            "load" to "Sicherung öffnen",
            "decrypt" to "Entschlüsseln und prüfen",
            "confirm" to "Neue Einträge hinzufügen",
            "cancel" to "Abbrechen",
            "done" to "Private Sicherung abgeschlossen.",
            "error" to "Sicherung nicht möglich. Passphrase, Datei und Format prüfen.",
            "preview" to "Vorschau: neu / gleiche ID (bleibt unverändert)",
            "saved" to "Produkte",
            "visits" to "Besuche",
            "studioPlans" to "Studio-Pläne",
            "mismatch" to "Passphrasen stimmen nicht überein.",
            "strong" to "Mindestens 12 Zeichen verwenden. Passphrase getrennt von der Datei sicher aufbewahren.",
        ),
        "en" to mapOf(
            "title" to "Encrypted private backup",
            "info" to "Only private products, visits and studio plans. No account sync, credentials or active sessions. You control the file. Without the passphrase it cannot be recovered. Existing entries with the same IDs remain unchanged.",
            "password" to "Passphrase",
            "repeat" to "Repeat passphrase",
            "export" to "Save backup",
            "load" to "Open backup",
            "decrypt" to "Decrypt and validate",
            "confirm" to "Add new entries",
            "cancel" to "Cancel",
            "done" to "Private backup completed.",
            "error" to "Backup unavailable. Check the passphrase, file and format.",
            "preview" to "Preview: new / same ID (kept unchanged)",
            "saved" to "Products",
            "visits" to "Visits",
            "studioPlans" to "Studio plans",
            "mismatch" to "Passphrases do not match.",
            "strong" to "Use at least 12 characters. Keep the passphrase safe separately from the file.",
        ),
        "ru" to mapOf(
            "title" to "Зашифрованная личная резервная копия",
            "info" to "Только личные продукты, посещения и планы студий. Без синхронизации аккаунта, данных доступа и активных сеансов. Файл остаётся у вас. Без парольной фразы восстановление невозможно. Записи с совпадающими ID не изменяются.",
            "password" to "Парольная фраза",
            "repeat" to "Повторите парольную фразу",
            "export" to "Сохранить копию",
            "load" to "Открыть копию",
            "decrypt" to "Расшифровать и проверить",
            "confirm" to "Добавить новые записи",
            "cancel" to "Отмена",
            "done" to "Операция с личной копией завершена.",
            "error" to "Копия недоступна. Проверьте парольную фразу, файл и формат.",
            "preview" to "Предпросмотр: новые / одинаковый ID (без изменений)",
            "saved" to "Продукты",
            "visits" to "Посещения",
            "studioPlans" to "Планы студий",
            "mismatch" to "Парольные фразы не совпадают.",
            "strong" to "Не менее 12 символов. Храните парольную фразу отдельно от файла.",
        ),
        "th" to mapOf(
            "title" to "สำรองข้อมูลส่วนตัวแบบเข้ารหัส",
            "info" to "เฉพาะผลิตภัณฑ์ การเข้ารับบริการ และแผนร้านส่วนตัว ไม่มีการซิงค์บัญชี ข้อมูลเข้าสู่ระบบ หรือเซสชันที่กำลังใช้งาน คุณเป็นผู้เก็บไฟล์ หากลืมวลีรหัสผ่านจะกู้คืนไม่ได้ รายการที่มี ID เดียวกันจะไม่เปลี่ยนแปลง",
            "password" to "วลีรหัสผ่าน",
            "repeat" to "ยืนยันวลีรหัสผ่าน",
            "export" to "บันทึกข้อมูลสำรอง",
            "load" to "เปิดข้อมูลสำรอง",
            "decrypt" to "ถอดรหัสและตรวจสอบ",
            "confirm" to "เพิ่มรายการใหม่",
            "cancel" to "ยกเลิก",
            "done" to "ดำเนินการข้อมูลสำรองส่วนตัวแล้ว",
            "error" to "ใช้ข้อมูลสำรองไม่ได้ โปรดตรวจสอบวลีรหัสผ่าน ไฟล์ และรูปแบบ",
            "preview" to "ตัวอย่าง: รายการใหม่ / ID เดียวกัน (ไม่เปลี่ยนแปลง)",
            "saved" to "ผลิตภัณฑ์",
            "visits" to "การเข้ารับบริการ",
            "studioPlans" to "แผนร้าน",
            "mismatch" to "วลีรหัสผ่านไม่ตรงกัน",
            "strong" to "ใช้อย่างน้อย 12 ตัวอักษร เก็บวลีรหัสผ่านไว้อย่างปลอดภัยแยกจากไฟล์",
        ),
    )

    /**
     * First looks up the exact language code, which is case-sensitive, so "EN" or "fr" finds no
     * entry. A miss on either the language or the key falls back to German, and `getValue` throws
     * NoSuchElementException if German also lacks the key. For example, text("title", "fr")
     * returns "Verschlüsselte private Sicherung", while text("unknown", "en") throws.
     */
    fun text(key: String, language: String): String =
        copy[language]?.get(key) ?: copy.getValue("de").getValue(key)
}
