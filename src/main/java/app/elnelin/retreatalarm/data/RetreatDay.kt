package app.elnelin.retreatalarm.data

/**
 * Ein "Retreat-Tag", der mehrere Einträge (Erinnerungen/Anweisungen) enthält.
 */
data class RetreatDay(
  val id: Long,
  val name: String,
  val collapsed: Boolean,
  val enabled: Boolean,
  val entries: List<AlarmItem>
)
