/*
 * Holds one shift's name, start and end times as text, a midnight-crossing flag and three minute
 * limits.
 */
package id.ixtavo.app.data

data class Shift(
    val id: Long,
    val name: String,
    val starts_at: String,
    val ends_at: String,
    val crosses_midnight: Boolean,
    val grace_minutes: Int,
    val max_late_minutes: Int,
    val minimum_overtime_minutes: Int,
)
