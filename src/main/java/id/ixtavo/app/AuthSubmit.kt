/*
 * Handles one submit of a multi-step auth form: it makes the repository call for the current mode,
 * then signs the user in or moves to the next mode, writing any results into shared Compose state.
 */
package id.ixtavo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import id.ixtavo.app.data.AttendanceRepository

internal suspend fun authSubmit(
    repo: AttendanceRepository,
    mode: MutableState<AuthMode>,
    email: MutableState<String>,
    password: MutableState<String>,
    token: MutableState<String?>,
    onSignedIn: () -> Unit,
    name: MutableState<String>,
    message: MutableState<String?>,
    otp: MutableState<String>,
    challengeKey: MutableIntState,
    busy: MutableState<Boolean>,
) {
    try {
        when (mode.value) {
            AuthMode.LOGIN -> {
                repo.login(email.value, password.value, token.value)
                onSignedIn()
            }
            AuthMode.REGISTER -> {
                message.value = repo.register(name.value, email.value, password.value, token.value)
                // A token is used once: it is cleared after register, forgot or reset.
                token.value = null; mode.value = AuthMode.VERIFY
            }
            AuthMode.VERIFY -> {
                repo.verify(email.value, otp.value)
                onSignedIn()
            }
            AuthMode.FORGOT -> {
                message.value = repo.forgot(email.value, token.value)
                token.value = null; mode.value = AuthMode.RESET
            }
            AuthMode.RESET -> {
                message.value = repo.reset(email.value, otp.value, password.value)
                token.value = null; mode.value = AuthMode.LOGIN
            }
        }
    } catch (e: Throwable) {
        // On any failure the message is shown, with a fixed fallback, the token is dropped and
        // challengeKey is incremented.
        message.value = e.message ?: "Terjadi kesalahan"
        token.value = null
        challengeKey.intValue++
    } finally {
        // This runs on success and on failure; the function never sets busy to true itself.
        busy.value = false
    }
}
