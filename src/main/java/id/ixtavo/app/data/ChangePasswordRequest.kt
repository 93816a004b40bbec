/*
 * Carries the current password plus a new password and its repeat.
 */
package id.ixtavo.app.data

data class ChangePasswordRequest(
    val current_password: String,
    val password: String,
    val password_confirmation: String
)
