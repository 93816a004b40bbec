/*
 * Holds a user's id, name and email; phone, photo path, face enrolment and shift default to null,
 * and admin to false.
 */
package id.ixtavo.app.data

data class User(
    val id: Long,
    val name: String,
    val email: String,
    val phone: String? = null,
    val profile_photo_path: String? = null,
    val face_enrolled_at: String? = null,
    val shift: Shift? = null,
    val is_admin: Boolean = false,
)
