/*
 * Holds email and password; device_name defaults to "Android"; turnstile_token may be null.
 */
package id.ixtavo.app.data

data class LoginRequest(
    val email: String,
    val password: String,
    val device_name: String = "Android",
    val turnstile_token: String?
)
