/*
 * Holds the app's user-facing strings in German, English, Russian and Thai in one fixed table, and
 * returns a single string for a given key and language code. A caller passes a key from the table
 * and a code such as "ru". text finds the key's list with getValue, turns the code into a list
 * position, and returns the string at that position. The table is built once, on first use of the
 * object, and is never changed afterwards, so keys always names exactly the lookups that can
 * succeed. Some strings are format templates with %s slots, and text returns them with those slots
 * still unfilled.
 */
package art.dinkel.sabai

/**
 * As a Kotlin object it has a single shared instance, created the first time it is used. No setup
 * call is needed before calling text or keys.
 */
object SabaiCopy {
    /**
     * Each list must hold at least four strings, in German, English, Russian, Thai order, because
     * text reads positions 0 to 3 directly; a shorter list would throw IndexOutOfBoundsException
     * for the missing language. Keys must match character for character, including non-ASCII ones
     * like "treatmentÖl" and "treatmentFuß". mapOf keeps declaration order, and a repeated key
     * would replace the earlier pair. Templates such as publishInfo take two values in order:
     * formatting the English one with "A" and "4" yields "Public under device pseudonym: A · 4
     * stars. …".
     */
    private val entries = mapOf(
        "start" to listOf("Start", "Start", "Главная", "เริ่มต้น"),
        "products" to listOf("7-Eleven", "7-Eleven", "7-Eleven", "7-Eleven"),
        "studios" to listOf("Studios", "Studios", "Студии", "สตูดิโอ"),
        "journal" to listOf("Mein Journal", "Journal", "Мой журнал", "บันทึกของฉัน"),
        "settings" to listOf("Einstellungen", "Settings", "Настройки", "ตั้งค่า"),
        "language" to listOf("App-Sprache", "App language", "Язык приложения", "ภาษาของแอป"),
        "homeTitle" to listOf("Was möchtest du entdecken?", "What would you like to discover?", "Что хотите узнать?", "อยากค้นพบอะไร"),
        "homeIntro" to listOf("Deine Erfahrungen. Deine Entscheidung.", "Your experiences. Your decision.", "Ваш опыт. Ваше решение.", "ประสบการณ์ของคุณ การตัดสินใจของคุณ"),
        "productTask" to listOf("Produkt verstehen", "Understand a product", "Узнать о продукте", "ทำความเข้าใจสินค้า"),
        "productIntro" to listOf("Suchen, scannen oder ein Foto wählen.", "Search, scan or choose a photo.", "Поиск, штрихкод или фото.", "ค้นหา สแกน หรือเลือกภาพ"),
        "studioTask" to listOf("Studio finden", "Find a studio", "Найти студию", "ค้นหาสตูดิโอ"),
        "studioIntro" to listOf("In Hua Hin oder einem Ort deiner Wahl.", "In Hua Hin or an area you choose.", "В Хуахине или выбранном районе.", "ในหัวหินหรือพื้นที่ที่คุณเลือก"),
        "continue" to listOf("In deinem Journal fortsetzen", "Continue in your journal", "Продолжить в журнале", "ต่อในบันทึกของคุณ"),
        "fullCatalog" to listOf("Gesamten Katalog durchsuchen", "Browse full catalogue", "Открыть весь каталог", "เปิดแคตตาล็อกทั้งหมด"),
        "barcodeUnavailable" to listOf("Barcodequelle nicht erreichbar. Kein bestätigter Nichtfund; lokal suchen oder später erneut scannen.", "Barcode source unavailable. This is not a confirmed non-match; search locally or scan again later.", "Источник штрихкодов недоступен. Это не подтверждённое отсутствие; ищите локально или повторите позже.", "แหล่งบาร์โค้ดไม่พร้อม ไม่ใช่การยืนยันว่าไม่พบ ค้นหาในอุปกรณ์หรือสแกนใหม่ภายหลัง"),
        "categories" to listOf("Alle Kategorien", "All categories", "Все категории", "หมวดหมู่ทั้งหมด"),
        "quietCatalog" to listOf("Suche ein Produkt oder wähle eine Kategorie. Der gesamte Quellkatalog bleibt erreichbar.", "Search for a product or choose a category. The entire source catalogue is available.", "Найдите продукт или выберите категорию. Весь исходный каталог доступен.", "ค้นหาสินค้าหรือเลือกหมวดหมู่ เข้าถึงแคตตาล็อกต้นทางทั้งหมดได้"),
        "plansMode" to listOf("Studio-Pläne", "Studio plans", "Планы студий", "แผนสตูดิโอ"),
        "productsMode" to listOf("Produkte", "Products", "Продукты", "สินค้า"),
        "visitsMode" to listOf("Besuche", "Visits", "Посещения", "การเยี่ยมชม"),
        "privateIntro" to listOf("Nur auf diesem Gerät. Nichts wird automatisch geteilt.", "Only on this device. Nothing is shared automatically.", "Только на этом устройстве. Без автоматической публикации.", "เฉพาะในอุปกรณ์นี้ ไม่แชร์โดยอัตโนมัติ"),
        "emptyJournal" to listOf("Hier ist noch nichts dokumentiert.", "Nothing documented here yet.", "Здесь пока ничего не записано.", "ยังไม่มีบันทึกที่นี่"),
        "details" to listOf("Details und Aktionen", "Details and actions", "Подробности и действия", "รายละเอียดและการจัดการ"),
        "conceal" to listOf("Details verbergen", "Conceal details", "Скрыть подробности", "ซ่อนรายละเอียด"),
        "edit" to listOf("Bearbeiten", "Edit", "Изменить", "แก้ไข"),
        "repeat" to listOf("Wie letztes Mal", "Repeat visit", "Повторить посещение", "ทำซ้ำการเยี่ยมชม"),
        "deleteVisit" to listOf("Besuch löschen", "Delete visit", "Удалить посещение", "ลบการเยี่ยมชม"),
        "manualVisit" to listOf("Besuch manuell eintragen", "Add a visit manually", "Добавить посещение вручную", "เพิ่มการเยี่ยมชมเอง"),
        "manualStudio" to listOf("Studio selbst eintragen", "Add a studio yourself", "Добавить студию вручную", "เพิ่มสตูดิโอเอง"),
        "save" to listOf("Merken", "Remember", "Сохранить", "บันทึกไว้"),
        "ownExperience" to listOf("Eigene Erfahrung bearbeiten", "Edit your experience", "Изменить свой опыт", "แก้ไขประสบการณ์ของคุณ"),
        "area" to listOf("Suchgebiet", "Search area", "Область поиска", "พื้นที่ค้นหา"),
        "changeArea" to listOf("Ort ändern", "Change area", "Изменить район", "เปลี่ยนพื้นที่"),
        "nearby" to listOf("In meiner Nähe", "Near me", "Рядом со мной", "ใกล้ฉัน"),
        "nearConsent" to listOf("Für diese Suche wird dein aktueller Standort an Sabai und den OSM-Suchdienst gesendet. Keine laufende Ortung. Erst nach Zustimmung wird der Standort abgefragt.", "This search sends your current location to Sabai and the OSM search service. No ongoing tracking. Location is requested only after consent.", "Этот поиск отправит ваше местоположение Sabai и сервису поиска OSM. Без постоянного отслеживания. Координаты запрашиваются только после согласия.", "การค้นหานี้ส่งตำแหน่งปัจจุบันให้ Sabai และบริการค้นหา OSM ไม่ติดตามต่อเนื่อง ขอพิกัดหลังยินยอมเท่านั้น"),
        "consent" to listOf("Zustimmen und suchen", "Agree and search", "Согласиться и найти", "ยินยอมและค้นหา"),
        "cancel" to listOf("Abbrechen", "Cancel", "Отмена", "ยกเลิก"),
        "loadArea" to listOf("Studios im Gebiet laden", "Load studios in this area", "Загрузить студии района", "โหลดสตูดิโอในพื้นที่"),
        "session" to listOf("Lokale Standortsession", "Local location session", "Локальный сеанс геолокации", "เซสชันตำแหน่งในอุปกรณ์"),
        "retry" to listOf("Erneut versuchen", "Try again", "Повторить", "ลองอีกครั้ง"),
        "community" to listOf("Community öffnen", "Open community", "Открыть сообщество", "เปิดชุมชน"),
        "loadReviews" to listOf("Bewertungen laden", "Load reviews", "Загрузить отзывы", "โหลดรีวิว"),
        "data" to listOf("Sicherung und Datenverwaltung", "Backup and data management", "Резервная копия и данные", "สำรองและจัดการข้อมูล"),
        "back" to listOf("Zurück", "Back", "Назад", "กลับ"),
        "photoChoose" to listOf("Foto aus Galerie wählen", "Choose photo from gallery", "Выбрать фото из галереи", "เลือกภาพจากแกลเลอรี"),
        "barcodeManual" to listOf("Barcode manuell", "Enter barcode", "Введите штрихкод", "ป้อนบาร์โค้ด"),
        "barcodeSearch" to listOf("Barcode suchen", "Find barcode", "Найти штрихкод", "ค้นหาบาร์โค้ด"),
        "scanIntro" to listOf("Erst erkennen, dann verstehen.", "Identify first, then understand.", "Сначала распознать, затем понять.", "ระบุก่อน แล้วทำความเข้าใจ"),
        "barcodeIntro" to listOf("Zuerst offline suchen. Unbekannte Codes werden online gesucht.", "Search offline first. Unknown codes are searched online.", "Сначала поиск офлайн. Неизвестные коды ищутся онлайн.", "ค้นหาออฟไลน์ก่อน รหัสที่ไม่รู้จักค้นหาออนไลน์"),
        "photoIntro" to listOf("Kein Upload ohne deine Zustimmung.", "No upload without your consent.", "Без загрузки без вашего согласия.", "ไม่อัปโหลดโดยไม่ได้รับความยินยอม"),
        "price" to listOf("Preis · optional", "Price · optional", "Цена · необязательно", "ราคา · ไม่บังคับ"),
        "pricePrivate" to listOf("Ohne Preis", "No price", "Без цены", "ไม่ระบุราคา"),
        "type" to listOf("Massageart", "Treatment type", "Тип массажа", "ประเภทการนวด"),
        "duration" to listOf("Dauer", "Duration", "Длительность", "ระยะเวลา"),
        "unknown" to listOf("Unbekannt", "Unknown", "Неизвестно", "ไม่ทราบ"),
        "other" to listOf("Andere", "Other", "Другое", "อื่น ๆ"),
        "visitTitle" to listOf("Dein Besuch", "Your visit", "Ваше посещение", "การเยี่ยมชมของคุณ"),
        "studioName" to listOf("Studio / Name", "Studio / name", "Студия / название", "สตูดิโอ / ชื่อ"),
        "saveVisit" to listOf("Besuch privat speichern", "Save visit privately", "Сохранить личное посещение", "บันทึกการเยี่ยมชมเป็นส่วนตัว"),
        "visitInvalid" to listOf("Studioname und gültige Dauer ergänzen. Preis darf leer bleiben.", "Add a studio name and valid duration. Price may be blank.", "Укажите студию и допустимую длительность. Цена необязательна.", "เพิ่มชื่อสตูดิโอและระยะเวลาที่ถูกต้อง เว้นราคาได้"),
        "note" to listOf("Private Notiz (optional)", "Private note (optional)", "Личная заметка (необязательно)", "บันทึกส่วนตัว (ไม่บังคับ)"),
        "date" to listOf("Datum ändern", "Change date", "Изменить дату", "เปลี่ยนวันที่"),
        "previousResults" to listOf("Vorherige Ergebnisse · nicht aktualisiert", "Previous results · not refreshed", "Предыдущие результаты · не обновлены", "ผลลัพธ์ก่อนหน้า · ยังไม่อัปเดต"),
        "recent" to listOf("Zuletzt", "Recent", "Недавние", "ล่าสุด"),
        "treatmentThai" to listOf("Thai", "Thai", "Тайский", "นวดไทย"),
        "treatmentÖl" to listOf("Öl", "Oil", "Масляный", "นวดน้ำมัน"),
        "treatmentFuß" to listOf("Fuß", "Foot", "Стопы", "นวดเท้า"),
        "treatmentAroma" to listOf("Aroma", "Aroma", "Арома", "อโรมา"),
        "treatmentAndere" to listOf("Andere", "Other", "Другое", "อื่น ๆ"),
        "minutes" to listOf("Minuten (15–240)", "Minutes (15–240)", "Минуты (15–240)", "นาที (15–240)"),
        "vaultFailure" to listOf("Dein verschlüsselter Speicher konnte nicht geöffnet werden. Daten werden nicht überschrieben. Bitte App neu starten.", "Your encrypted storage could not be opened. Data will not be overwritten. Restart the app.", "Не удалось открыть зашифрованное хранилище. Данные не будут перезаписаны. Перезапустите приложение.", "เปิดที่เก็บข้อมูลเข้ารหัสไม่ได้ ไม่เขียนทับข้อมูล โปรดเริ่มแอปใหม่"),
        "reviewInvalid" to listOf("Diese Bewertung kann nicht veröffentlicht werden. Name/Kennung prüfen und 1–5 Sterne wählen.", "Cannot publish this review. Check name/identity and choose 1–5 stars.", "Нельзя опубликовать отзыв. Проверьте имя/идентификатор и выберите 1–5 звёзд.", "เผยแพร่รีวิวไม่ได้ ตรวจชื่อ/รหัสและเลือก 1–5 ดาว"),
        "saveFailed" to listOf("Speichern fehlgeschlagen. Bitte erneut versuchen.", "Save failed. Please try again.", "Не удалось сохранить. Повторите попытку.", "บันทึกไม่สำเร็จ โปรดลองใหม่"),
        "sourceFailed" to listOf("Quelle gerade nicht erreichbar. Lokale Funktionen bleiben verfügbar.", "Source unavailable. Local features remain available.", "Источник недоступен. Локальные функции доступны.", "แหล่งข้อมูลไม่พร้อม ฟังก์ชันในอุปกรณ์ยังใช้ได้"),
        "feedInitial" to listOf("Noch nicht geladen. Bewertungen werden nur auf Wunsch abgerufen.", "Not loaded yet. Reviews load only on request.", "Ещё не загружено. Отзывы загружаются только по запросу.", "ยังไม่โหลด โหลดรีวิวเมื่อร้องขอเท่านั้น"),
        "feedLoading" to listOf("Bewertungen werden geladen …", "Loading reviews …", "Загрузка отзывов …", "กำลังโหลดรีวิว …"),
        "feedEmpty" to listOf("Noch keine öffentlichen Bewertungen. Dein privates Reisetagebuch bleibt privat.", "No public reviews yet. Your private journal stays private.", "Публичных отзывов пока нет. Личный журнал остаётся личным.", "ยังไม่มีรีวิวสาธารณะ บันทึกส่วนตัวคงเป็นส่วนตัว"),
        "feedReady" to listOf("Freiwillige Bewertungen · keine verifizierten Besuche", "Voluntary reviews · not verified visits", "Добровольные отзывы · не подтверждённые посещения", "รีวิวโดยสมัครใจ · ไม่ใช่การเยี่ยมชมที่ยืนยัน"),
        "feedFailed" to listOf("Community gerade nicht erreichbar. Alle lokalen Funktionen bleiben verfügbar.", "Community unavailable. All local features remain available.", "Сообщество недоступно. Локальные функции доступны.", "ชุมชนไม่พร้อม ฟังก์ชันในอุปกรณ์ยังใช้ได้"),
        "savedDevice" to listOf("Auf diesem Gerät gespeichert", "Saved on this device", "Сохранено на устройстве", "บันทึกในอุปกรณ์นี้"),
        "catalogFailed" to listOf("Lokaler Katalog konnte nicht geladen werden. Bitte App neu starten.", "Local catalogue could not load. Restart the app.", "Не удалось загрузить локальный каталог. Перезапустите приложение.", "โหลดแคตตาล็อกในอุปกรณ์ไม่ได้ โปรดเริ่มแอปใหม่"),
        "catalogWait" to listOf("Vollständiger Offline-Katalog wird geladen. Bitte kurz warten.", "Loading the full offline catalogue. Please wait.", "Загружается полный офлайн-каталог. Подождите.", "กำลังโหลดแคตตาล็อกออฟไลน์ทั้งหมด โปรดรอ"),
        "cameraFailed" to listOf("Kamera konnte nicht geöffnet werden", "Could not open camera", "Не удалось открыть камеру", "เปิดกล้องไม่ได้"),
        "cameraDenied" to listOf("Kamera nicht freigegeben. Galerie oder Texteingabe funktioniert weiterhin.", "Camera permission denied. Gallery and text input still work.", "Доступ к камере запрещён. Галерея и текст доступны.", "ไม่อนุญาตกล้อง ยังใช้แกลเลอรีหรือข้อความได้"),
        "visitSaved" to listOf("Besuch nur auf diesem Gerät gespeichert", "Visit saved only on this device", "Посещение сохранено только на устройстве", "บันทึกการเยี่ยมชมเฉพาะในอุปกรณ์นี้"),
        "localSearch" to listOf("Lokal nach Produktnamen suchen", "Search product names locally", "Искать названия продуктов локально", "ค้นหาชื่อสินค้าในอุปกรณ์"),
        "vaultInfo" to listOf(
            "Merkliste, Besuche und optionale intime Angaben liegen AES-GCM-verschlüsselt auf diesem Gerät. Der Schlüssel bleibt im Android Keystore. Kein Cloud-Backup; bei Deinstallation oder Geräteverlust gehen lokale Daten verloren.",
            "Saved items, visits and optional intimate details are AES-GCM encrypted on this device. The key stays in Android Keystore. No cloud backup; uninstalling or losing the device loses local data.",
            "Сохранённые записи, посещения и необязательные интимные данные зашифрованы AES-GCM на устройстве. Ключ в Android Keystore. Облачной копии нет; удаление приложения или потеря устройства ведёт к потере данных.",
            "รายการบันทึก การเยี่ยมชมและข้อมูลส่วนตัวเพิ่มเติมเข้ารหัส AES-GCM ในอุปกรณ์ กุญแจอยู่ใน Android Keystore ไม่มีสำรองคลาวด์ ถอนแอปหรืออุปกรณ์หายจะสูญเสียข้อมูล",
        ),
        "screenshotInfo" to listOf(
            "Private Seiten sind vor Screenshots und der Vorschau im App-Wechsler geschützt. Entsperrte Geräte können trotzdem eingesehen werden.",
            "Private pages block screenshots and app-switcher previews. Unlocked devices can still be viewed.",
            "Личные страницы защищены от снимков экрана и превью. Разблокированное устройство всё равно доступно для просмотра.",
            "หน้าส่วนตัวป้องกันภาพหน้าจอและภาพตัวอย่างแอป แต่อุปกรณ์ที่ปลดล็อกยังถูกดูได้",
        ),
        "catalogPrivacy" to listOf(
            "Der öffentliche Produktkatalog wird beim Öffnen automatisch aktualisiert, wenn sein Stand älter als sechs Stunden ist. Er bleibt separat verschlüsselt offline verfügbar; deine Merkliste und Bewertungen werden dabei nicht übertragen.",
            "The public catalogue refreshes on opening when older than six hours. It remains separately encrypted offline; your saved items and reviews are not transmitted.",
            "Публичный каталог обновляется при открытии, если старше шести часов. Он отдельно зашифрован и доступен офлайн; ваши записи и отзывы не передаются.",
            "แคตตาล็อกสาธารณะอัปเดตเมื่อเปิดหากเก่ากว่าหกชั่วโมง เข้ารหัสแยกและใช้ได้ออฟไลน์ ไม่ส่งรายการส่วนตัวหรือรีวิว",
        ),
        "publicPrivacy" to listOf(
            "Eine öffentliche Bewertung enthält ausschließlich Name, gewöhnliche Sternebewertung und Produkt-/Studio-Kennung unter einem Geräte-Pseudonym. Niemals Körperabläufe, Notizen, Besuchsdatum, Preis, intime Angaben oder deine Historie.",
            "A public review contains only the name, ordinary stars and product/studio ID under a device pseudonym. Never body sequences, notes, visit date, price, intimate details or your history.",
            "Публичный отзыв содержит только имя, обычные звёзды и ID продукта/студии под псевдонимом устройства. Без последовательностей тела, заметок, дат, цен, интимных данных или истории.",
            "รีวิวสาธารณะมีเพียงชื่อ ดาวทั่วไปและรหัสสินค้า/สตูดิโอภายใต้นามแฝงอุปกรณ์ ไม่รวมลำดับร่างกาย บันทึก วันที่ ราคา ข้อมูลส่วนตัวหรือประวัติ",
        ),
        "withdrawFirst" to listOf(
            "Öffentliche Bewertungen vorher in Explore zurückziehen. Lokales Löschen allein löscht keine bereits veröffentlichten Bewertungen.",
            "Withdraw public reviews in Community first. Deleting local data does not delete published reviews.",
            "Сначала отзовите отзывы в сообществе. Удаление локальных данных не удаляет опубликованные отзывы.",
            "ถอนรีวิวสาธารณะในชุมชนก่อน ลบข้อมูลในอุปกรณ์ไม่ลบรีวิวที่เผยแพร่",
        ),
        "withdrawFailed" to listOf("Öffentlich zurückgezogen, aber lokale Speicherung fehlgeschlagen. Bitte erneut versuchen.", "Withdrawn publicly, but local save failed. Please try again.", "Отзыв отозван, но локальное сохранение не удалось. Повторите.", "ถอนจากสาธารณะแล้วแต่บันทึกในอุปกรณ์ไม่สำเร็จ โปรดลองใหม่"),
        "withdrawn" to listOf("Veröffentlichung zurückgezogen", "Publication withdrawn", "Публикация отозвана", "ถอนการเผยแพร่แล้ว"),
        "withdraw" to listOf("Zurückziehen", "Withdraw", "Отозвать", "ถอน"),
        "report" to listOf("Melden & ausblenden", "Report and hide", "Пожаловаться и скрыть", "รายงานและซ่อน"),
        "updated" to listOf("Aktualisiert", "Updated", "Обновлено", "อัปเดตแล้ว"),
        "publishTitle" to listOf("Bewertung veröffentlichen?", "Publish review?", "Опубликовать отзыв?", "เผยแพร่รีวิวหรือไม่"),
        "publishInfo" to listOf(
            "Öffentlich unter Geräte-Pseudonym: %s · %s Sterne. Keine Körperabläufe, Notizen, intimen Angaben, Besuchsdaten oder Historie. In Community jederzeit zurückziehbar.",
            "Public under device pseudonym: %s · %s stars. No body sequences, notes, intimate details, visit dates or history. Withdraw any time in Community.",
            "Публично под псевдонимом устройства: %s · %s звёзд. Без последовательностей тела, заметок, интимных данных, дат или истории. Можно отозвать в сообществе.",
            "สาธารณะภายใต้นามแฝงอุปกรณ์: %s · %s ดาว ไม่มีลำดับร่างกาย บันทึก ข้อมูลส่วนตัว วันที่หรือประวัติ ถอนในชุมชนได้ทุกเมื่อ",
        ),
        "publishYes" to listOf("Ja, öffentlich teilen", "Yes, share publicly", "Да, опубликовать", "ใช่ แชร์สาธารณะ"),
        "keepPrivate" to listOf("Privat behalten", "Keep private", "Оставить личным", "เก็บเป็นส่วนตัว"),
        "publishedLocalFailed" to listOf("Bewertung ist öffentlich, aber lokale Speicherung fehlgeschlagen. In Explore kannst du sie zurückziehen.", "Review is public, but local save failed. Withdraw it in Community.", "Отзыв опубликован, но локальное сохранение не удалось. Отзовите его в сообществе.", "รีวิวเป็นสาธารณะแล้วแต่บันทึกไม่สำเร็จ ถอนในชุมชนได้"),
        "published" to listOf("Bewertung veröffentlicht. Rücknahme unter Explore.", "Review published. Withdraw in Community.", "Отзыв опубликован. Отзыв доступен в сообществе.", "เผยแพร่รีวิวแล้ว ถอนในชุมชนได้"),
        "photoTitle" to listOf("Foto zur Erklärung senden?", "Send photo for explanation?", "Отправить фото для объяснения?", "ส่งภาพเพื่ออธิบายหรือไม่"),
        "photoSelected" to listOf("Ausgewählte Verpackung", "Selected packaging", "Выбранная упаковка", "บรรจุภัณฑ์ที่เลือก"),
        "photoConsent" to listOf(
            "Nur Produktpackungen, keine Personen oder privaten Dokumente. Dieses Foto geht an Sabai und ggf. OpenRouter/Modellanbieter. KI kann sich irren: Allergene immer am Original prüfen. Ergebnis erst bestätigen, dann lokal speichern.",
            "Product packaging only, no people or private documents. This photo goes to Sabai and possibly OpenRouter/model providers. AI may be wrong: check allergens on the original. Confirm the result before saving locally.",
            "Только упаковка, без людей и личных документов. Фото отправляется Sabai и, возможно, OpenRouter/провайдеру модели. ИИ может ошибаться: проверяйте аллергены на оригинале. Подтвердите результат перед сохранением.",
            "เฉพาะบรรจุภัณฑ์สินค้า ไม่มีคนหรือเอกสารส่วนตัว ส่งภาพให้ Sabai และอาจส่ง OpenRouter/ผู้ให้บริการโมเดล AI อาจผิด ตรวจสารก่อภูมิแพ้บนต้นฉบับ ยืนยันผลก่อนบันทึก",
        ),
        "photoUnreadable" to listOf("Foto nicht lesbar", "Photo unreadable", "Фото не читается", "อ่านภาพไม่ได้"),
        "photoAgree" to listOf("Zustimmen & erklären", "Agree and explain", "Согласиться и объяснить", "ยินยอมและอธิบาย"),
        "photoNo" to listOf("Nicht hochladen", "Do not upload", "Не загружать", "ไม่อัปโหลด"),
        "deleteTitle" to listOf("Lokale Historie endgültig löschen?", "Permanently delete local history?", "Удалить локальную историю навсегда?", "ลบประวัติในอุปกรณ์ถาวรหรือไม่"),
        "deleteInfo" to listOf("Produkte, Besuche und private Angaben werden entfernt. Öffentliche Bewertungen bleiben bestehen und können über die erhaltene Gerätekennung in Explore zurückgezogen werden.", "Products, visits and private details will be removed. Public reviews remain and can be withdrawn in Community using the retained device identity.", "Продукты, посещения и личные данные будут удалены. Публичные отзывы сохранятся; их можно отозвать в сообществе через сохранённый идентификатор устройства.", "ลบสินค้า การเยี่ยมชมและข้อมูลส่วนตัว รีวิวสาธารณะยังอยู่และถอนได้ในชุมชนด้วยรหัสอุปกรณ์ที่คงไว้"),
        "deleteYes" to listOf("Endgültig löschen", "Delete permanently", "Удалить навсегда", "ลบถาวร"),
        "deleted" to listOf("Lokale Historie gelöscht", "Local history deleted", "Локальная история удалена", "ลบประวัติในอุปกรณ์แล้ว"),
    )

    /**
     * Returns the table's live read-only key set, in declaration order. text uses getValue, which
     * throws NoSuchElementException for a key outside this set instead of falling back. Language
     * codes must match exactly, so "en-US", "DE" or an empty code all select position 1 and return
     * the English string.
     */
    val keys: Set<String>
        get() = entries.keys

    // Each entry lists German, English, Russian and Thai; unknown languages fall back to English.
    fun text(key: String, language: String): String = entries.getValue(key)[
        when (language) {
            "de" -> 0
            "en" -> 1
            "ru" -> 2
            "th" -> 3
            else -> 1
        }
    ]
}
