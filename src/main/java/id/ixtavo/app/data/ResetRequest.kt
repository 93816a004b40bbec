/*
 * Pairs an email and otp with a new password and its confirmation.
 */
package id.ixtavo.app.data

data class ResetRequest(
    val email: String,
    val otp: String,
    val password: String,
    val password_confirmation: String
)
