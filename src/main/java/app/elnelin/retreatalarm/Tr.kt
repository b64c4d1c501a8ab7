/*
 * Supplies every user-visible string of the app in German or English, chosen once by the
 * constructor flag english. Nearly all members route through the private helper s, which takes the
 * German and the English text and returns one of them. Plain properties use custom getters, so the
 * choice is made on each read. Functions take counts, names, dates or pre-formatted times and
 * insert them into both variants. A few members bypass s and return the same text in either
 * language, and besides strings the class supplies the matching Locale and the weekday
 * abbreviations.
 */
package app.elnelin.retreatalarm

import java.util.Locale

/**
 * Zweisprachige UI-Texte: Englisch, wenn [english] gesetzt ist, sonst Deutsch.
 */
class Tr(val english: Boolean) {
    /**
     * German text comes first and English second. Both arguments are fully built before the call,
     * so s only picks between them and never formats anything, and every call site has to keep
     * this order or the languages swap.
     */
    private fun s(de: String, en: String) = if (english) en else de

    /**
     * Returns a language-only Locale with no country, matching the english flag, so any formatting
     * done with it follows the same language as the texts.
     */
    fun getLocale(): Locale = if (english) Locale.ENGLISH else Locale.GERMAN
    /**
     * Always seven labels in Monday-to-Sunday order in both languages, so index 0 is Monday and
     * index 6 is Sunday. A new list is built on each call.
     */
    fun getDayLabels() =
        if (english) listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        else listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")

    /**
     * Not passed through s, so the subtitle is identical in German and English.
     */
    val subtitle get() = "by vendor.example"
    val adLine1 get() = s("Jedes Symptom ist ein Signal!", "Every symptom is a signal!")
    /**
     * Each language variant holds an embedded newline, so this text spans two lines wherever line
     * breaks are honored.
     */
    val adLine2
        get() = s(
            "Finde heraus, was dein Körper dir sagen will.\nEin Symptom gratis lesen/hören",
            "Discover what your body wants to tell you.\nRead/listen to one symptom free"
        )
    val night get() = s("Nachtmodus", "Night mode")
    val disableAll get() = s("Alle Starts deaktivieren", "Disable all starts")
    val allDisabledHint get() = s(
        "Alle Starts sind deaktiviert (Auswahl bleibt gespeichert).", "All starts are disabled (selection kept)."
    )
    val headphonesOnly get() = s("Nur über Kopfhörer", "Headphones only")
    val headphonesOnlyHint get() = s(
        "Ohne verbundene Kopfhörer bleibt der Wecker still.", "Without connected headphones the alarm stays silent."
    )
    val settings get() = s("Einstellungen", "Settings")
    val manualTitle get() = s("Bedienungsanleitung", "User guide")
    val manualDesc get() = s(
        "Ausführliche Anleitung mit allen Funktionen – öffnet vendor.example im Browser.",
        "Detailed guide with all features – opens vendor.example in your browser."
    )
    val manualButton get() = s("Bedienungsanleitung öffnen", "Open user guide")
    val quickFolderTitle get() = s("Schnellzugriff-Ordner", "Quick-access folder")
    val quickFolderChoose get() = s("Schnellzugriff-Ordner wählen", "Choose quick-access folder")
    val quickFolderNone
        get() = s(
            "Kein Ordner gewählt. Wähle einen Ordner mit deinen Audios/Videos – dann kannst du beim Bearbeiten mit einem Tipp daraus auswählen.",
            "No folder chosen. Choose a folder with your audios/videos – then you can pick from it with one tap while editing."
        )
    val chooseFolder get() = s("Wählen", "Choose")
    val changeFolder get() = s("Ändern", "Change")
    val retreatDays get() = s("Retreat-Tage", "Retreat days")
    val addDay get() = s("Tag", "Day")
    /**
     * The quoted button label in this hint repeats addDay's text with a plus sign, so rewording
     * addDay means rewording this hint as well.
     */
    val noDays get() = s("Noch kein Retreat-Tag. Tippe oben auf „+ Tag“.", "No retreat day yet. Tap “+ Day” above.")
    val dayNameDefault get() = s("Retreat-Tag", "Retreat day")
    val addStart get() = s("Audio-/Video-Start hinzufügen", "Add audio/video start")
    val deleteDayTitle get() = s("Retreat-Tag löschen?", "Delete retreat day?")
    /**
     * The given name is inserted unchanged between typographic quotes in both variants, so an
     * empty name yields empty quotes.
     */
    fun deleteDayMsg(name: String) =
        s("„$name“ mit allen Audio-Starts löschen?", "Delete “$name” with all audio starts?")

    /**
     * The inner if picks the status word separately for each language before s chooses between
     * them. For example, n = 3 and active = false give "3 Starts · aus" in German and "3 starts ·
     * off" in English.
     */
    fun startsCountStatus(n: Int, active: Boolean) =
        s("$n Starts · ${if (active) "aktiv" else "aus"}", "$n starts · ${if (active) "active" else "off"}")

    /**
     * Expand label; zuklappen below is its Collapse counterpart, so a toggle can show one or the
     * other.
     */
    val aufklappen get() = s("Aufklappen", "Expand")
    val zuklappen get() = s("Zuklappen", "Collapse")
    val deleteDayCd get() = s("Tag löschen", "Delete day")
    val shiftCd get() = s("Zeiten verschieben", "Shift times")
    val shiftTitle get() = s("Alle Zeiten dieses Tages verschieben", "Shift all times of this day")
    val shiftHint get() = s(
        "Alle Starts dieses Tages werden um den eingestellten Wert früher oder später verschoben.",
        "All starts of this day are moved earlier or later by the set amount."
    )
    val shiftHoursLabel get() = s("Std.", "hrs")
    val shiftMinutesLabel get() = s("Min.", "min")
    val shiftEarlier get() = s("◀ früher", "◀ earlier")
    val shiftLater get() = s("später ▶", "later ▶")
    val shiftApply get() = s("Verschieben", "Shift")
    fun shiftDoneMsg(n: Int) = s("$n Starts verschoben.", "$n starts shifted.")
    val startWord get() = s("Start", "Start")
    val edit get() = s("Bearbeiten", "Edit")
    val test get() = s("Test", "Test")
    val daily get() = s("täglich", "daily")
    val noDayOff get() = s("kein Tag – aus", "no day – off")
    val mediaAlarmOnly get() = s("nur Alarm (Audio aus)", "alarm only (audio off)")
    val mediaSystemTone get() = s("System-Wecker-Ton", "default alarm sound")
    val editorTitle get() = s("Audio-/Video-Start", "Audio/Video start")
    val nameOptional get() = s("Name (optional)", "Name (optional)")
    val secSound get() = s("Ton / Medien", "Sound / Media")
    val audioOffHint get() = s(
        "Audio aus – es klingelt kein Ton, nur Vibration/Taschenlampe.",
        "Audio off – no sound, only vibration/flashlight."
    )
    val chooseFileWhole get() = s("Datei wählen", "Choose file")
    /**
     * Each language variant is joined from three pieces with +. The trailing spaces at the ends of
     * the first two pieces are the only thing that keeps the words apart.
     */
    val cloudHint
        get() = s(
            "„Datei wählen“ nutzt die Datei dort, wo sie liegt (im ☰-Menü auch Google Drive/Dropbox) – " +
                "Cloud-Dateien brauchen dann Offline-Freigabe oder Netz zur Weckzeit. „Aufs Handy kopieren“ lädt " +
                "die Cloud-Datei einmal herunter, dann spielt sie immer zuverlässig offline.",
            "“Choose file” uses the file where it lives (Google Drive/Dropbox via the ☰ menu) – " +
                "cloud files then need offline access or internet at alarm time. “Copy to phone” downloads " +
                "the cloud file once, then it always plays reliably offline."
        )
    val copyToPhone get() = s("Aufs Handy kopieren (Cloud)", "Copy to phone (cloud)")
    val voiceRecorder get() = s("Diktiergerät-Aufnahme wählen", "Choose voice recording")
    val copyingFile get() = s("Kopiere Datei aufs Handy …", "Copying file to phone …")
    val copyFailed get() = s("Kopieren fehlgeschlagen.", "Copy failed.")
    val downloadFolderTitle get() = s("Speicherort heruntergeladener Dateien", "Downloaded files location")
    val copyPath get() = s("Pfad kopieren", "Copy path")
    /**
     * The folder path is fixed literal text in both languages, so it changes only when this string
     * is edited.
     */
    val downloadFolderHint
        get() = s(
            "Öffentlicher Ordner: Interner Speicher › Download › Retreat Alarm Clock. Sichtbar in der „Dateien“-App und übersteht das Deinstallieren der App.",
            "Public folder: Internal storage › Download › Retreat Alarm Clock. Visible in the Files app and survives uninstalling the app."
        )

    val openFolder get() = s("Ordner öffnen", "Open folder")
    /**
     * Same text as starterTonesTitle below, with the umlaut written as a Unicode escape.
     */
    val starterTonesBtn get() = s("Mitgelieferte Weckt\u00f6ne", "Bundled alarm tones")
    val starterTonesTitle get() = s("Mitgelieferte Weckt\u00f6ne", "Bundled alarm tones")
    val makeQuickFolder get() = s("Zum Schnellzugriff-Ordner machen", "Set as quick-access folder")
    val appFolderName get() = s("App-Download-Ordner", "App download folder")
    val quickFolderEmpty get() = s("Noch keine Dateien in diesem Ordner.", "No files in this folder yet.")
    val quickFolderSetMsg get() = s("Schnellzugriff-Ordner gesetzt.", "Quick-access folder set.")
    /**
     * Same wording as chooseFileWhole in both languages.
     */
    val chooseOtherFile get() = s("Datei wählen", "Choose file")
    val openInQuickFolder get() = s("Schnellzugriff-Ordner", "Quick-access folder")
    val noFileSystemTone get() = s(
        "Keine Datei – es klingelt der System-Wecker-Ton.", "No file – the default alarm sound will ring."
    )
    val previewTest get() = s("Vorschau / Test", "Preview / Test")
    val wholeAudioVideo get() = s("Ganzes Audio/Video", "Whole audio/video")
    /**
     * Takes already formatted time strings and inserts them as they are. The two spaces before the
     * parenthesis are part of the text in both variants.
     */
    fun sectionRange(a: String, b: String, total: String) =
        s("Ausschnitt: $a – $b  (gesamt $total)", "Section: $a – $b  (total $total)")

    /**
     * The number is printed unchanged followed by a percent sign, so 80 gives "Start volume: 80%",
     * and no range check happens here.
     */
    fun startVolume(v: Int) = s("Start-Lautstärke: $v%", "Start volume: $v%")
    fun fadeInLabel(v: Int) = s("Sanfter Anstieg: $v Sek.", "Gentle fade-in: $v sec")
    val segStart get() = s("Start", "Start")
    val segEnd get() = s("Ende", "End")
    val minLabel get() = s("Min", "Min")
    val secLabel get() = s("Sek", "sec")
    val repeat get() = s("Wiederholung", "Repeat")
    val noDayWarn get() = s("Kein Tag gewählt – der Start bleibt aus.", "No day selected – the start stays off.")
    val startFromAnytime get() = s("Starten ab Datum: jederzeit", "Start from date: anytime")
    /**
     * The date string is inserted verbatim, so its format is decided entirely by the caller.
     */
    fun startFrom(date: String) = s("Starten ab: $date", "Start from: $date")
    fun oneTimeOnDate(date: String) =
        s("Einmaliger Start am $date (kein Wochentag nötig).", "One-time start on $date (no weekday needed).")

    val dateBtn get() = s("Datum", "Date")
    /**
     * Returns "OK" in both languages without going through s.
     */
    val ok get() = "OK"
    val alarmFunctions get() = s("Alarm-Funktionen", "Alarm functions")
    val audioOff get() = s("Audio aus (nur Vibration/Taschenlampe)", "Audio off (vibration/flashlight only)")
    val vibrate get() = s("Vibrieren", "Vibrate")
    val flashlight get() = s("Taschenlampe", "Flashlight")
    val snooze get() = s("Schlummern", "Snooze")
    val repeatLoop get() = s("Wiederholen (Endlosschleife)", "Repeat (loop)")
    /**
     * The label tells users that an empty URL field means the file is used instead.
     */
    val htmlLinkLabel get() = s("HTML-Link (URL) – leer = Datei", "HTML link (URL) – empty = file")
    val displayDurationLabel get() = s("Dauer", "Duration")
    val imageAudioBtn get() = s("Ton dazu wählen (optional)", "Add sound (optional)")
    val imageNoAudio get() = s("Kein Ton (nur Bild)", "No sound (image only)")
    val openLinkBtn get() = s("Link öffnen", "Open link")
    val openBrowserNotif get() = s("Tippen, um den Browser zu öffnen", "Tap to open the browser")
    /**
     * For example, v = 10 gives "Snooze duration: 10 min" in English.
     */
    fun snoozeDurationLabel(v: Int) = s("Schlummer-Dauer: $v Min", "Snooze duration: $v min")
    val save get() = s("Speichern", "Save")
    val delete get() = s("Löschen", "Delete")
    val cancel get() = s("Abbrechen", "Cancel")
    val permissions get() = s("Berechtigungen", "Permissions")
    val allPermsOk get() = s(
        "✓ Alle Berechtigungen erteilt – der Wecker ist startklar.", "✓ All permissions granted – the alarm is ready."
    )

    val allow get() = s("Erlauben", "Allow")
    val openSetting get() = s("Einstellung öffnen", "Open setting")
    val exclude get() = s("Ausnehmen", "Exclude")
    val permNotifTitle get() = s("Benachrichtigungen erlauben", "Allow notifications")
    val permNotifDesc
        get() = s(
            "Nötig, damit der Vollbild-Wecker erscheinen kann.", "Needed so the full-screen alarm can appear."
        )
    val permFsiTitle get() = s("Vollbild-Alarm erlauben", "Allow full-screen alarm")
    val permFsiDesc get() = s("Damit der Wecker über dem Sperrbildschirm aufgeht.", "So the alarm opens over the lock screen.")
    val permExactTitle get() = s("Wecker & Erinnerungen erlauben", "Allow alarms & reminders")
    val permExactDesc get() = s("Damit der Wecker auf die Sekunde genau auslöst.", "So the alarm triggers to the second.")
    val permBatteryTitle get() = s("Akku-Optimierung ausnehmen", "Exclude from battery optimization")
    val permBatteryDesc
        get() = s(
            "Wichtig bei Samsung/OneUI – sonst kann das System die App im Hintergrund stoppen.",
            "Important on Samsung/OneUI – otherwise the system can stop the app in the background."
        )

    val permOverlayTitle get() = s("Über anderen Apps anzeigen", "Display over other apps")
    val permOverlayDesc
        get() = s(
            "Damit Web-/YouTube-Link-Wecker zur Weckzeit zuverlässig den Browser öffnen – auch wenn die App im Hintergrund läuft.",
            "So web/YouTube link alarms reliably open the browser at alarm time – even when the app runs in the background."
        )

    val nextNone get() = s("Kein Start geplant.", "No start scheduled.")
    val allPaused get() = s("Alle Starts pausiert.", "All starts paused.")
    fun runningNow(label: String) = s("▶ Läuft gerade: $label", "▶ Now playing: $label")
    val tapToOpenPlayer get() = s("Tippen, um den Player zu öffnen / zu stoppen", "Tap to open / stop the player")
    /**
     * Both strings are inserted verbatim. For a time string "07:30" and rel taken from relIn(1,
     * 5), the English result is "Next start: 07:30 (in 1h 5min)".
     */
    fun nextStartTop(time: String, rel: String) = s("Nächster Start: $time ($rel)", "Next start: $time ($rel)")
    val relNow get() = s("jetzt", "now")
    /**
     * Both branches produce the same text in either language. Any h of zero or below drops the
     * hours part, so relIn(0, 5) gives "in 5min" and relIn(2, 5) gives "in 2h 5min". Minutes are
     * not zero-padded and are printed even when 0.
     */
    fun relIn(h: Int, m: Int) =
        if (h <= 0) s("in ${m}min", "in ${m}min")
        else s("in ${h}h ${m}min", "in ${h}h ${m}min")

    val alarmStop get() = s("Stopp", "Stop")
    val alarmSnooze get() = s("Schlummern", "Snooze")
    val defaultLabel get() = s("Wecker", "Alarm")
    val alarmRinging get() = s("Wecker klingelt – tippen zum Öffnen", "Alarm ringing – tap to open")
    val channelName get() = s("Wecker", "Alarm")
    val channelDesc get() = s("Zeigt den Vollbild-Wecker an", "Shows the full-screen alarm")
    fun volumeLabel(v: Int) = s("Lautstärke: $v%", "Volume: $v%")
    /**
     * The Float is printed with Kotlin's default formatting, so 1.5f shows as "1.5×" and 1f shows
     * as "1.0×".
     */
    fun speedLabel(x: Float) = s("Geschwindigkeit: ${x}×", "Speed: ${x}×")
    val bigPlayer get() = s("Großer Player", "Full player")
    val smallPlayer get() = s("Kleiner anzeigen", "Show smaller")
    val close get() = s("Schließen", "Close")
    val previewTitle get() = s("Vorschau", "Preview")
    val playerTitle get() = s("Media-Player", "Media player")
    val playerPick get() = s("Datei unten antippen zum Abspielen", "Tap a file below to play")
    val playerPickDevice get() = s("Datei vom Gerät wählen", "Choose file from device")
    val playerSearch get() = s("Titel suchen …", "Search track …")
    val playerEmpty get() = s(
        "Keine Dateien im Retreat-Ordner. Wähle eine Datei vom Gerät.",
        "No files in the retreat folder. Choose a file from the device."
    )

    val loopOn get() = s("Schleife an", "Loop on")
    val loopOff get() = s("Schleife", "Loop")
    val openPlayer get() = s("Media-Player öffnen", "Open media player")
    val untilStop get() = s("bis Stopp", "until stop")
    val copyToRetreatFolder get() = s("In Retreat-Ordner kopieren", "Copy into retreat folder")
    val copiedToFolder get() = s("In den Retreat-Ordner kopiert.", "Copied into the retreat folder.")
    val backupTitle get() = s("Sichern / Übertragen", "Backup / Transfer")
    val backupDesc get() = s(
        "Exportiere alle Retreat-Tage und Starts in eine Playlist-Datei. Auf einem anderen Gerät: " +
            "dieselbe Datei importieren und den Schnellzugriff-Ordner auf einen Ordner mit gleichnamigen " +
            "Audios/Videos setzen – dann werden alle Dateien automatisch wieder verknüpft.",
        "Export all retreat days and starts to a playlist file. On another device: import the same " +
            "file and set the quick-access folder to a folder with the same-named audios/videos – all " +
            "files are re-linked automatically."
    )
    val exportBtn get() = s("Exportieren", "Export")
    val importBtn get() = s("Importieren", "Import")
    val shareBtn get() = s("Teilen", "Share")
    val shareTitle get() = s("Retreat-Playlist teilen", "Share retreat playlist")
    val importDone get() = s("Import abgeschlossen.", "Import complete.")
    val importFailed get() = s(
        "Import fehlgeschlagen – ist es eine gültige Playlist-Datei?",
        "Import failed – is it a valid playlist file?"
    )

    val loadRetreatTitle get() = s("Retreat per Link laden", "Load retreat by link")
    val retreatUrlLabel get() = s("Retreat-Link (URL)", "Retreat link (URL)")
    val loadRetreatBtn get() = s("Laden", "Load")
    val loadingRetreat get() = s("Lädt Retreat …", "Loading retreat …")
    /**
     * For example, done = 2 and total = 5 give "Downloading file 2/5 …". Both numbers are printed
     * as passed, without any comparison between them.
     */
    fun downloading(done: Int, total: Int) =
        s("Lade Datei $done/$total …", "Downloading file $done/$total …")
}
