/*
 * Wraps a User with an optional message that defaults to null.
 */
package id.ixtavo.app.data

data class ProfileResponse(
    val user: User,
    val message: String? = null
)
