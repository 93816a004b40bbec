/*
 * Wraps a list of Shift values in a single shifts property.
 */
package id.ixtavo.app.data

data class ShiftsResponse(val shifts: List<Shift>)
