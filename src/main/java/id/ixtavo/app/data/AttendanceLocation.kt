/*
 * A named location with coordinates and a radius in meters.
 */
package id.ixtavo.app.data

data class AttendanceLocation(
    val id: Long,
    val name: String,
    val address: String?,
    val latitude: Double,
    val longitude: Double,
    val radius_meters: Int
)
