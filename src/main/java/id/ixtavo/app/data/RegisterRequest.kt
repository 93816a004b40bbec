/*
 * Carries email, password, confirmation; name and turnstile_token may be null.
 */
package id.ixtavo.app.data

data class RegisterRequest(
    val name: String?,
    val email: String,
    val password: String,
    val password_confirmation: String,
    val turnstile_token: String?
)
