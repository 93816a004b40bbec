/*
 * The reply to login and registration verification, carrying a token, its type, its lifetime in
 * days and the user.
 */
package id.ixtavo.app.data

data class AuthResponse(
    val token: String,
    val token_type: String,
    val expires_in_days: Int,
    val user: User
)
