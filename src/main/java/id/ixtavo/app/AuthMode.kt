/*
 * Enumerates the five authentication steps, from login through password reset.
 */
package id.ixtavo.app

enum class AuthMode {
    LOGIN,
    REGISTER,
    VERIFY,
    FORGOT,
    RESET,
}
