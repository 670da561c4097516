/*
 * Supplies the user-facing text for a private, 18+ section of visit records in German, English,
 * Russian and Thai, from a nested table keyed first by language code and then by text key. The
 * table covers the age-confirmation and info dialog, the hide and delete actions, field labels and
 * the labels of their answer options. All lookups go through one function that falls back to
 * German and then to the raw key, so callers always get a non-null string. The table is built
 * once, when the object is first accessed, and is never modified afterwards.
 */
package art.dinkel.sabai

/**
 * Singleton with no mutable state, so callers use PrivateVisitCopy.text directly and there is no
 * setup step or call order to respect.
 */
object PrivateVisitCopy {
    /**
     * The outer key is a lowercase language code ("de", "en", "ru", "th") and the inner key is the
     * text key; all four inner maps use the same set of keys. Lookups match keys exactly and are
     * case-sensitive, so a code such as "DE" or "de-AT" finds no language map and gets German. A
     * new key should be added to the German map at least, because German is the fallback for any
     * language that lacks it. If the key is missing from German as well, the key itself is shown
     * to the user. The "info" texts state that sensitive fields are included in unencrypted
     * exports, so they must stay accurate if export behaviour changes.
     */
    private val copy = mapOf(
        "de" to mapOf(
            "entry" to "Private Zusatzangaben …",
            "title" to "Private Zusatzangaben · 18+",
            "info" to "Kostenloser Zugang in dieser Privatversion. Zahlung und Store-Kauf sind nicht aktiviert. Nur eigene Beobachtungen zu diesem datierten Besuch, keine zugesicherten oder dauerhaften Studioangebote. Sensible Angaben bleiben privat und sind im unverschlüsselten Export enthalten. Keine explizite Darstellung.",
            "confirm" to "Ich bin 18+ · privat anzeigen",
            "cancel" to "Abbrechen",
            "hide" to "Wieder verbergen",
            "remove" to "Sensible Angaben löschen",
            "deleteInfo" to "Nur die sensiblen Felder dieses Besuchs löschen? Notiz, Ablauf und Besuch bleiben erhalten.",
            "clothing" to "Bekleidung / FKK bei diesem Besuch",
            "offer" to "Specials / Happy End angeboten? (eigene Beobachtung)",
            "reaction" to "Meine Reaktion auf das Angebot",
            "boundary" to "Reaktion auf meine Grenzen",
            "quality" to "Reguläre Massagequalität · unabhängig, optional",
            "decision" to "Meine persönliche Entscheidung für künftig",
            "gesture" to "Unterwäsche-Griff: wischen für private Angaben",
            "unknown" to "Unbekannt / keine Angabe",
            "clothed" to "Bekleidet",
            "underwear" to "Unterwäsche",
            "nude" to "FKK / unbekleidet",
            "no" to "Nicht angeboten",
            "offered" to "Angeboten",
            "declined" to "Abgelehnt",
            "accepted" to "Angenommen",
            "no_offer" to "Kein Angebot",
            "respected" to "Respektiert",
            "repeated" to "Erneut gefragt",
            "pressure" to "Druck ausgeübt",
            "avoid" to "Meiden",
            "regular" to "Nur regulär",
            "return" to "Wiederkommen"
        ),
        "en" to mapOf(
            "entry" to "Private extra observations …",
            "title" to "Private observations · 18+",
            "info" to "Free access in this private version. Payments and store purchases are not enabled. Your own observations for this dated visit only, not guaranteed or permanent venue services. Sensitive fields remain private and are included in unencrypted exports. No explicit imagery.",
            "confirm" to "I am 18+ · show privately",
            "cancel" to "Cancel",
            "hide" to "Hide again",
            "remove" to "Delete sensitive fields",
            "deleteInfo" to "Delete only this visit’s sensitive fields? Notes, sequence and visit remain.",
            "clothing" to "Clothing / naturism during this visit",
            "offer" to "Specials / Happy End offered? (own observation)",
            "reaction" to "My reaction to the offer",
            "boundary" to "Response to my boundaries",
            "quality" to "Ordinary massage quality · independent, optional",
            "decision" to "My personal future decision",
            "gesture" to "Underwear handle: swipe for private observations",
            "unknown" to "Unknown / not recorded",
            "clothed" to "Clothed",
            "underwear" to "Underwear",
            "nude" to "Unclothed / naturism",
            "no" to "Not offered",
            "offered" to "Offered",
            "declined" to "Declined",
            "accepted" to "Accepted",
            "no_offer" to "No offer",
            "respected" to "Respected",
            "repeated" to "Asked again",
            "pressure" to "Pressure applied",
            "avoid" to "Avoid",
            "regular" to "Regular only",
            "return" to "Return"
        ),
        "ru" to mapOf(
            "entry" to "Личные дополнительные сведения …",
            "title" to "Личные сведения · 18+",
            "info" to "Бесплатный доступ в этой частной версии. Оплата и покупки в магазине не включены. Только ваши наблюдения об этом визите с датой, не гарантированные или постоянные услуги салона. Сведения остаются личными и входят в незашифрованный экспорт. Без откровенных изображений.",
            "confirm" to "Мне 18+ · показать лично",
            "cancel" to "Отмена",
            "hide" to "Снова скрыть",
            "remove" to "Удалить чувствительные поля",
            "deleteInfo" to "Удалить только чувствительные поля этого визита? Заметка, последовательность и визит сохраняются.",
            "clothing" to "Одежда / натуризм во время визита",
            "offer" to "Предлагались Specials / Happy End? (личное наблюдение)",
            "reaction" to "Моя реакция на предложение",
            "boundary" to "Реакция на мои границы",
            "quality" to "Качество обычного массажа · отдельно, необязательно",
            "decision" to "Моё личное решение на будущее",
            "gesture" to "Ползунок белья: проведите для личных сведений",
            "unknown" to "Неизвестно / не указано",
            "clothed" to "В одежде",
            "underwear" to "В белье",
            "nude" to "Без одежды / натуризм",
            "no" to "Не предлагалось",
            "offered" to "Предлагалось",
            "declined" to "Отказ",
            "accepted" to "Принято",
            "no_offer" to "Без предложения",
            "respected" to "Уважены",
            "repeated" to "Спросили снова",
            "pressure" to "Оказывали давление",
            "avoid" to "Избегать",
            "regular" to "Только обычный",
            "return" to "Вернуться"
        ),
        "th" to mapOf(
            "entry" to "ข้อมูลเพิ่มเติมส่วนตัว …",
            "title" to "ข้อมูลส่วนตัว · 18+",
            "info" to "เข้าถึงฟรีในเวอร์ชันส่วนตัวนี้ ยังไม่เปิดใช้งานการชำระเงินหรือการซื้อผ่านร้านค้า เฉพาะข้อสังเกตของคุณในครั้งที่ระบุวันที่นี้ ไม่ใช่บริการที่รับประกันหรือบริการประจำของร้าน ข้อมูลยังเป็นส่วนตัวและรวมในไฟล์ส่งออกที่ไม่เข้ารหัส ไม่มีภาพโจ่งแจ้ง",
            "confirm" to "ฉันอายุ 18+ · แสดงส่วนตัว",
            "cancel" to "ยกเลิก",
            "hide" to "ซ่อนอีกครั้ง",
            "remove" to "ลบข้อมูลอ่อนไหว",
            "deleteInfo" to "ลบเฉพาะข้อมูลอ่อนไหวของครั้งนี้หรือไม่? บันทึก ลำดับ และประวัติยังอยู่",
            "clothing" to "เสื้อผ้า / เปลือยในครั้งนี้",
            "offer" to "มีข้อเสนอ Specials / Happy End หรือไม่? (ข้อสังเกตส่วนตัว)",
            "reaction" to "การตอบสนองของฉันต่อข้อเสนอ",
            "boundary" to "การตอบสนองต่อขอบเขตของฉัน",
            "quality" to "คุณภาพนวดปกติ · แยกต่างหาก ไม่บังคับ",
            "decision" to "การตัดสินใจส่วนตัวในอนาคต",
            "gesture" to "ที่จับชุดชั้นใน: ปัดเพื่อดูข้อมูลส่วนตัว",
            "unknown" to "ไม่ทราบ / ไม่ระบุ",
            "clothed" to "สวมเสื้อผ้า",
            "underwear" to "ชุดชั้นใน",
            "nude" to "ไม่สวมเสื้อผ้า",
            "no" to "ไม่ได้เสนอ",
            "offered" to "เสนอ",
            "declined" to "ปฏิเสธ",
            "accepted" to "ยอมรับ",
            "no_offer" to "ไม่มีข้อเสนอ",
            "respected" to "เคารพ",
            "repeated" to "ถามซ้ำ",
            "pressure" to "กดดัน",
            "avoid" to "หลีกเลี่ยง",
            "regular" to "นวดปกติเท่านั้น",
            "return" to "กลับมาอีก"
        )
    )

    /**
     * Resolves in three steps. First it looks up the key in the requested language's map. If that
     * language is unknown or lacks the key, the safe call or elvis yields null and it tries the
     * German map. If German lacks the key too, the key string itself is returned. For example,
     * text("hide", "en") gives "Hide again", text("hide", "fr") gives "Wieder verbergen", and
     * text("foo", "en") gives "foo". getValue would throw if "de" were ever removed from the
     * table, because the German map is assumed to exist. The inferred return type is String and is
     * never null.
     */
    fun text(key: String, lang: String) =
        copy[lang]?.get(key) ?: copy.getValue("de")[key] ?: key
}
