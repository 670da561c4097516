/*
 * Holds the translated strings for the massage-sequence screen and the body-region names in a
 * read-only table, and returns one of them by key and language. Each key maps to four translations
 * stored in a fixed order. text looks up where the normalized language sits in
 * ProductLanguage.codes and uses that position as the index into the key's list. The table is
 * built once with the object and never changed, so text needs no setup beyond what ProductLanguage
 * provides.
 */
package art.dinkel.sabai

object MassageLabels {
    /**
     * Callers must pass a key that matches one here exactly, including underscores and the
     * camel-case clearTitle. Every entry is built through v, so each list holds exactly four
     * strings.
     */
    private val labels = mapOf(
        "entry" to v("Massageablauf festhalten", "Записать ход массажа", "Record your massage", "บันทึกลำดับการนวด"),
        "intro" to v("Welche Bereiche wurden massiert? Halte Reihenfolge und Umdrehen direkt auf der Körperkarte fest.", "Какие области массировали? Отметьте порядок и перевороты на карте тела.", "Which areas were massaged? Record the order and turns on the body map.", "นวดบริเวณใดบ้าง? บันทึกลำดับและการพลิกตัวบนแผนภาพร่างกาย"),
        "turn_over" to v("Person umdrehen", "Перевернуть человека", "Turn person over", "พลิกตัวผู้รับการนวด"),
        "inspect" to v("Ansicht ansehen · kein Ablaufschritt", "Просмотр стороны · без добавления шага", "Inspect view · no step added", "ดูด้านร่างกาย · ไม่เพิ่มขั้นตอน"),
        "left_back" to v("Linke Rückenseite", "Левая сторона спины", "Left back", "หลังด้านซ้าย"),
        "right_back" to v("Rechte Rückenseite", "Правая сторона спины", "Right back", "หลังด้านขวา"),
        "buttocks" to v("Gesäß", "Ягодицы", "Buttocks", "ก้น"),
        "left_leg" to v("Linkes Bein · ganz", "Левая нога целиком", "Left leg · whole", "ขาซ้ายทั้งขา"),
        "right_leg" to v("Rechtes Bein · ganz", "Правая нога целиком", "Right leg · whole", "ขาขวาทั้งขา"),

        "title" to v("Massage-Ablauf", "Последовательность массажа", "Massage sequence", "ลำดับการนวด"),
        "hint" to v("Körperbereich antippen, um den nächsten Schritt hinzuzufügen. Wiederholungen sind möglich. Links/rechts aus Sicht der Person.", "Нажмите на область тела, чтобы добавить шаг. Области можно повторять. Лево и право — со стороны человека.", "Tap a body region to add the next step. Repeated regions are welcome. Left/right refer to the person's own sides.", "แตะบริเวณร่างกายเพื่อเพิ่มขั้นตอนถัดไป เลือกซ้ำได้ ซ้ายและขวาอ้างอิงจากตัวบุคคล"),
        "private" to v("Optional · nur im verschlüsselten Geräte-Tagebuch. Niemals in der Community geteilt.", "Необязательно · только в зашифрованном журнале устройства. Никогда не публикуется в сообществе.", "Optional · encrypted on this device only. Never shared with the community.", "ไม่จำเป็นต้องกรอก · เข้ารหัสบนอุปกรณ์นี้เท่านั้น ไม่แชร์กับชุมชน"),
        "front" to v("Vorderseite", "Спереди", "Front", "ด้านหน้า"),
        "back" to v("Rückseite", "Сзади", "Back", "ด้านหลัง"),
        "undo" to v("Letzten Schritt zurücknehmen", "Отменить последний шаг", "Undo last step", "เลิกทำขั้นตอนล่าสุด"),
        "clear" to v("Alle Schritte löschen", "Очистить все шаги", "Clear all steps", "ล้างขั้นตอนทั้งหมด"),
        "clearTitle" to v("Ablauf leeren?", "Очистить последовательность?", "Clear sequence?", "ล้างลำดับหรือไม่?"),
        "cancel" to v("Abbrechen", "Отмена", "Cancel", "ยกเลิก"),
        "delete" to v("Schritt löschen", "Удалить шаг", "Delete step", "ลบขั้นตอน"),
        "up" to v("Schritt nach oben", "Переместить шаг вверх", "Move step up", "ย้ายขั้นตอนขึ้น"),
        "down" to v("Schritt nach unten", "Переместить шаг вниз", "Move step down", "ย้ายขั้นตอนลง"),
        "empty" to v("Noch keine Schritte · wähle einen Bereich auf der Liege oder in der Bereichsliste.", "Пока нет шагов · выберите область на кушетке или в списке.", "No steps yet · choose a region on the table or from the region list.", "ยังไม่มีขั้นตอน · เลือกบริเวณบนเตียงหรือจากรายการ"),
        "regions" to v("Bereiche als Liste auswählen", "Выбрать области из списка", "Choose regions from a list", "เลือกบริเวณจากรายการ"),
        "steps" to v("Schritte", "шагов", "steps", "ขั้นตอน"),
        "limit" to v("60 Schritte erreicht. Lösche einen Schritt, um weitere hinzuzufügen.", "Достигнут лимит 60 шагов. Удалите шаг, чтобы добавить новый.", "60-step limit reached. Remove a step to add another.", "ครบ 60 ขั้นตอนแล้ว ลบขั้นตอนเพื่อเพิ่มใหม่"),
        "invalid" to v("Dieser gespeicherte Ablauf kann nicht angezeigt werden. Er bleibt beim Speichern unverändert.", "Сохранённая последовательность не может быть показана. При сохранении она останется без изменений.", "This saved sequence cannot be displayed. Saving preserves it unchanged.", "ไม่สามารถแสดงลำดับที่บันทึกไว้ได้ การบันทึกจะคงข้อมูลเดิมไว้"),

        "head" to v("Kopf", "Голова", "Head", "ศีรษะ"),
        "neck" to v("Nacken / Hals", "Шея", "Neck", "คอ"),
        "shoulders" to v("Schultern", "Плечи", "Shoulders", "ไหล่"),
        "upper_back" to v("Oberer Rücken", "Верхняя часть спины", "Upper back", "หลังส่วนบน"),
        "lower_back" to v("Unterer Rücken", "Нижняя часть спины", "Lower back", "หลังส่วนล่าง"),
        "chest" to v("Brustkorb", "Грудная клетка", "Chest", "ทรวงอก"),
        "abdomen" to v("Bauch", "Живот", "Abdomen", "หน้าท้อง"),
        "left_arm" to v("Linker Arm", "Левая рука", "Left arm", "แขนซ้าย"),
        "right_arm" to v("Rechter Arm", "Правая рука", "Right arm", "แขนขวา"),
        "left_hand" to v("Linke Hand", "Левая кисть", "Left hand", "มือซ้าย"),
        "right_hand" to v("Rechte Hand", "Правая кисть", "Right hand", "มือขวา"),
        "hips" to v("Hüfte", "Бёдра / таз", "Hips", "สะโพก"),
        "left_thigh" to v("Linker Oberschenkel", "Левое бедро", "Left thigh", "ต้นขาซ้าย"),
        "right_thigh" to v("Rechter Oberschenkel", "Правое бедро", "Right thigh", "ต้นขาขวา"),
        "left_calf" to v("Linke Wade", "Левая голень", "Left calf", "น่องซ้าย"),
        "right_calf" to v("Rechte Wade", "Правая голень", "Right calf", "น่องขวา"),
        "left_foot" to v("Linker Fuß", "Левая стопа", "Left foot", "เท้าซ้าย"),
        "right_foot" to v("Rechter Fuß", "Правая стопа", "Right foot", "เท้าขวา"),
    )

    /**
     * Sets the position of each language in every list: German at 0, Russian at 1, English at 2
     * and Thai at 3. Adding a language means changing this helper, every entry and
     * ProductLanguage.codes together, keeping the same order in all of them.
     */
    private fun v(de: String, ru: String, en: String, th: String) = listOf(de, ru, en, th)
    /**
     * There is no fallback for a missing key: an unknown key makes getValue throw
     * NoSuchElementException.
     */
    fun text(key: String, language: String): String {
        // The language is normalized, then its position in ProductLanguage.codes is used directly
        // as a list index. This gives the right translation only if codes lists de, ru, en and th
        // in that order. For example, if the normalized code is at position 2, text("undo", ...)
        // returns "Undo last step". If the code is not in codes, indexOf returns -1 and the list
        // access on the next line throws IndexOutOfBoundsException.
        val index = ProductLanguage.codes.indexOf(ProductLanguage.normalize(language))
        return labels.getValue(key)[index]
    }
}
