/*
 * The reply to clock-in or clock-out: a message plus the resulting attendance record.
 */
package id.ixtavo.app.data

data class AttendanceResponse(
    val message: String,
    val attendance: Attendance
)
