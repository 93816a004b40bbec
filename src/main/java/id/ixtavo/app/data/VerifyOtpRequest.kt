/*
 * Pairs an email with an OTP string in one request value.
 */
package id.ixtavo.app.data

data class VerifyOtpRequest(val email: String, val otp: String)
