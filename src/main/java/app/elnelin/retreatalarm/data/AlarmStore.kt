/*
 * Keeps the retreat program and the app settings in one private SharedPreferences file, with the
 * list of days stored as a single JSON array string. loadDays turns that string back into
 * RetreatDay objects. On first use it migrates the older flat alarm list, or a single 7:00 default
 * entry, into one day and saves it at once. saveDays writes the whole list back. The query helpers
 * reload and reparse the program on every call. Export and import reuse the same day serialization
 * inside a root object that also carries the language, night and global-off settings.
 */
package app.elnelin.retreatalarm.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object AlarmStore {
  private const val PREFS = "rac_prefs"
  private const val KEY_PROGRAM = "rac_program_v1"  // programm der Retreat-Tage
  private const val KEY_FLAT_OLD = "rac_alarms_v1"   // ältere Version (flache Wecker-Liste)
  private const val KEY_NIGHT = "rac_night"
  private const val KEY_GLOBAL_OFF = "rac_global_off"
  private const val KEY_QF_URI = "rac_qf_uri"
  private const val KEY_QF_NAME = "rac_qf_name"
  private const val KEY_LANG = "rac_lang"
  private const val KEY_HEADPHONES_ONLY = "rac_headphones_only"

  /**
   * Lädt das Programm. Migriert die ältere flache Wecker-Liste (oder legt einen Startwecker an)
   * automatisch auf einen Standard-Retreat-Tag.
   */
  fun loadDays(ctx: Context): MutableList<RetreatDay> {
    // A null value means no program has been saved under the new key yet.
    val raw = prefs(ctx).getString(KEY_PROGRAM, null)
    if (raw != null) {
      // An unparsable string yields an empty list that is returned without saving, so the
      // migration below does not run and the stored string stays unchanged until the next
      // saveDays.
      return try {
        val arr = JSONArray(raw)
        val out = mutableListOf<RetreatDay>()
        for (i in 0 until arr.length()) out.add(dayFromJson(arr.getJSONObject(i)))
        out
      } catch (e: Exception) { mutableListOf() }
    }
    // Kein neues Programm vorhanden → evtl. ältere flache Liste migrieren
    val old = loadFlatOld(ctx)
    // Migrated entries keep their stored ids; the new day gets the current time as its id and
    // starts expanded and enabled.
    val initial = if (old.isNotEmpty()) {
      mutableListOf(RetreatDay(System.currentTimeMillis(), "Retreat-Tag 1", false, true, old))
    } else {
      mutableListOf(RetreatDay(System.currentTimeMillis(), "Retreat-Tag 1", false, true,
        listOf(defaultEntry())))
    }
    // Saving right away makes the migration run once, because later calls find KEY_PROGRAM. The
    // old flat key is left in place.
    saveDays(ctx, initial)
    return initial
  }

  /**
   * The default entry's id is the current time plus one, which keeps it apart from a day id taken
   * in the same millisecond.
   */
  private fun defaultEntry() = AlarmItem(
    id = System.currentTimeMillis() + 1, label = "", hour = 7, minute = 0,
    days = List(7) { true }, enabled = true, snoozeMin = 5)

  fun saveDays(ctx: Context, days: List<RetreatDay>) {
    val arr = JSONArray()
    for (d in days) arr.put(dayToJson(d))
    // This replaces the whole stored program. apply() updates the in-memory preferences
    // immediately and writes to disk asynchronously.
    prefs(ctx).edit().putString(KEY_PROGRAM, arr.toString()).apply()
  }

  /** Alle enthaltenen Einträge aller Tage. */
  fun allEntries(days: List<RetreatDay>): List<AlarmItem> = days.flatMap { it.entries }

  /**
   * If several entries share an id, the first one in day order wins.
   */
  fun findEntry(ctx: Context, id: Long): AlarmItem? =
    allEntries(loadDays(ctx)).firstOrNull { it.id == id }

  /** Aktive Einträge = alle aktiven Tage × alle aktiven Einträge. */
  fun activeEntries(ctx: Context): List<AlarmItem> {
    if (isGlobalOff(ctx)) return emptyList()
    // Both flags must be set, so an enabled entry inside a disabled day is left out.
    return loadDays(ctx).filter { it.enabled }.flatMap { it.entries }.filter { it.enabled }
  }

  /** true, wenn ein bestimmter Eintrag derzeit scharf geschaltet sein kann. */
  fun isEntryActive(ctx: Context, id: Long): Boolean {
    if (isGlobalOff(ctx)) return false
    for (d in loadDays(ctx)) {
      if (d.enabled) {
        // The first matching id in an enabled day decides the result. An id found only in disabled
        // days, or not found at all, gives false.
        for (e in d.entries) if (e.id == id) return e.enabled
      }
    }
    return false
  }

  fun isNight(ctx: Context) = prefs(ctx).getBoolean(KEY_NIGHT, false)
  fun setNight(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean(KEY_NIGHT, v).apply()
  fun isGlobalOff(ctx: Context) = prefs(ctx).getBoolean(KEY_GLOBAL_OFF, false)
  fun setGlobalOff(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean(KEY_GLOBAL_OFF, v).apply()
  fun isHeadphonesOnly(ctx: Context) = prefs(ctx).getBoolean(KEY_HEADPHONES_ONLY, false)
  fun setHeadphonesOnly(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean(KEY_HEADPHONES_ONLY, v).apply()

  fun quickFolderUri(ctx: Context): String? = prefs(ctx).getString(KEY_QF_URI, null)
  fun quickFolderName(ctx: Context): String = prefs(ctx).getString(KEY_QF_NAME, "") ?: ""
  fun setQuickFolder(ctx: Context, uri: String?, name: String) {
    prefs(ctx).edit().putString(KEY_QF_URI, uri).putString(KEY_QF_NAME, name).apply()
  }

  fun lang(ctx: Context) = prefs(ctx).getString(KEY_LANG, "de") ?: "de"
  fun setLang(ctx: Context, v: String) = prefs(ctx).edit().putString(KEY_LANG, v).apply()

  // ---- Export ----
  fun exportJson(ctx: Context): String {
    val root = JSONObject()
    root.put("type", "retreat-alarm-clock"); root.put("version", 1)
    root.put("lang", lang(ctx)); root.put("night", isNight(ctx)); root.put("globalOff", isGlobalOff(ctx))
    val days = JSONArray()
    for (d in loadDays(ctx)) days.put(dayToJson(d))
    root.put("days", days)
    // The output is pretty-printed with an indent of two spaces; version stays 1 in every export.
    return root.toString(2)
  }

  /** Import. Ersetzt das Programm. */
  fun importPlan(ctx: Context, jsonStr: String): Boolean {
    return try {
      val root = JSONObject(jsonStr)
      // Without a "days" array the method returns false and nothing stored is changed.
      val daysArr = root.optJSONArray("days") ?: return false
      val days = mutableListOf<RetreatDay>()
      for (i in 0 until daysArr.length()) days.add(dayFromJson(daysArr.getJSONObject(i)))
      // All days are parsed before this save. A malformed day, such as an entry without an "id",
      // throws and leaves the stored program as it was.
      saveDays(ctx, days)
      // A setting is overwritten only when its key is present, so a file holding only "days" keeps
      // the current settings.
      if (root.has("globalOff")) setGlobalOff(ctx, root.optBoolean("globalOff", false))
      if (root.has("night")) setNight(ctx, root.optBoolean("night", false))
      if (root.has("lang")) setLang(ctx, root.optString("lang", "de"))
      true
    } catch (e: Exception) { false }
  }

  private fun loadFlatOld(ctx: Context): List<AlarmItem> {
    val raw = prefs(ctx).getString(KEY_FLAT_OLD, null) ?: return emptyList()
    return try {
      val arr = JSONArray(raw)
      val out = mutableListOf<AlarmItem>()
      for (i in 0 until arr.length()) out.add(entryFromJson(arr.getJSONObject(i)))
      out
    } catch (e: Exception) { emptyList() }
  }

  private fun dayFromJson(o: JSONObject): RetreatDay {
    // A day without "entries" becomes a day with no entries.
    val entriesArr = o.optJSONArray("entries") ?: JSONArray()
    val entries = mutableListOf<AlarmItem>()
    for (i in 0 until entriesArr.length()) entries.add(entryFromJson(entriesArr.getJSONObject(i)))
    return RetreatDay(
      id = o.optLong("id", System.currentTimeMillis()),
      name = o.optString("name", "Retreat-Tag"),
      collapsed = o.optBoolean("collapsed", false),
      enabled = o.optBoolean("enabled", true),
      entries = entries
    )
  }

  private fun dayToJson(d: RetreatDay): JSONObject = JSONObject().apply {
    put("id", d.id); put("name", d.name); put("collapsed", d.collapsed); put("enabled", d.enabled)
    val arr = JSONArray(); for (e in d.entries) arr.put(entryToJson(e))
    put("entries", arr)
  }

  private fun entryFromJson(o: JSONObject): AlarmItem {
    val ja = o.optJSONArray("days")
    // A missing or short array fills the unset weekdays with true. For example, [false,false]
    // gives two false values followed by five true. Elements past index 6 are ignored.
    val days = MutableList(7) { i -> if (ja != null) ja.optBoolean(i, true) else true }
    // Only "id" is required, because getLong throws when it is missing. Every other field falls
    // back to a default, such as volume 80, displaySec 30 and kind "media".
    return AlarmItem(
      id = o.getLong("id"), label = o.optString("label", ""),
      hour = o.optInt("hour", 7), minute = o.optInt("minute", 0),
      days = days, enabled = o.optBoolean("enabled", true),
      snoozeMin = o.optInt("snoozeMin", 5),
      mediaUri = o.optString("mediaUri", ""), mediaName = o.optString("mediaName", ""),
      mediaUrl = o.optString("mediaUrl", ""),
      isVideo = o.optBoolean("isVideo", false), durationSec = o.optInt("durationSec", 0),
      useFull = o.optBoolean("useFull", true), startSec = o.optInt("startSec", 0),
      endSec = o.optInt("endSec", 0), volume = o.optInt("volume", 80), fadeSec = o.optInt("fadeSec", 0),
      startDate = o.optString("startDate", ""),
      vibrate = o.optBoolean("vibrate", false), flashlight = o.optBoolean("flashlight", false),
      audioOff = o.optBoolean("audioOff", false),
      snooze = o.optBoolean("snooze", false), repeat = o.optBoolean("repeat", false),
      kind = o.optString("kind", "media"),
      linkUrl = o.optString("linkUrl", ""), displaySec = o.optInt("displaySec", 30),
      extraUri = o.optString("extraUri", ""), extraName = o.optString("extraName", ""))
  }

  /**
   * This writes the same keys that entryFromJson reads, so saving and then loading an entry keeps
   * all of its fields.
   */
  private fun entryToJson(a: AlarmItem): JSONObject = JSONObject().apply {
    put("id", a.id); put("label", a.label); put("hour", a.hour); put("minute", a.minute)
    val ja = JSONArray(); for (d in a.days) ja.put(d); put("days", ja)
    put("enabled", a.enabled); put("snoozeMin", a.snoozeMin)
    put("mediaUri", a.mediaUri); put("mediaName", a.mediaName); put("mediaUrl", a.mediaUrl)
    put("isVideo", a.isVideo); put("durationSec", a.durationSec)
    put("useFull", a.useFull); put("startSec", a.startSec); put("endSec", a.endSec)
    put("volume", a.volume); put("fadeSec", a.fadeSec)
    put("startDate", a.startDate)
    put("vibrate", a.vibrate); put("flashlight", a.flashlight); put("audioOff", a.audioOff)
    put("snooze", a.snooze); put("repeat", a.repeat)
    put("kind", a.kind); put("linkUrl", a.linkUrl); put("displaySec", a.displaySec)
    put("extraUri", a.extraUri); put("extraName", a.extraName)
  }

  /**
   * MODE_PRIVATE limits the file to this app.
   */
  private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
