/*
 * One calendar day's status, clock times and shift. The minute counts here are Int, while
 * Attendance uses Double.
 */
package id.ixtavo.app.data

data class CalendarDay(
    val date: String,
    val status: String,
    val clock_in: String?,
    val clock_out: String?,
    val shift_name: String? = null,
    val shift_starts_at: String? = null,
    val shift_ends_at: String? = null,
    val late_minutes: Int = 0,
    val overtime_minutes: Int = 0,
)
