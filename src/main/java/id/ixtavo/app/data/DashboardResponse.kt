/*
 * Bundles user, server time, attendance, summary and calendar data.
 */
package id.ixtavo.app.data

data class DashboardResponse(
    val user: User,
    val server_time: String,
    val today: Attendance?,
    val location: AttendanceLocation?,
    val locations: List<AttendanceLocation> = emptyList(),
    val summary: Summary,
    val calendar: List<CalendarDay>
)
