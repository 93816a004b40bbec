/*
 * Holds present, on-time and late counts plus a count of overtime minutes.
 */
package id.ixtavo.app.data

data class Summary(
    val present: Int,
    val on_time: Int,
    val late: Int,
    val overtime_minutes: Int,
)
