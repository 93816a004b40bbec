/*
 * Holds one attendance record; both clock times are nullable and both minute counts default to
 * zero.
 */
package id.ixtavo.app.data

data class Attendance(
    val id: Long,
    val work_date: String,
    val clock_in_at: String? = null,
    val clock_out_at: String? = null,
    val status: String,
    val late_minutes: Double = 0.0,
    val overtime_minutes: Double = 0.0
)
