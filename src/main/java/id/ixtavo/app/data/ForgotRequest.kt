/*
 * Pairs an email with a turnstile_token that may be null.
 */
package id.ixtavo.app.data

data class ForgotRequest(val email: String, val turnstile_token: String?)
