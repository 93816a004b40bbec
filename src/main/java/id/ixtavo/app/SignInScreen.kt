/*
 * Draws one sign-in card that serves five modes: login, register, email verification, forgot
 * password and reset. The mode state picks the heading, the fields shown, the submit label and the
 * links below the card. Each field keeps its own remembered state, so text typed in one mode is
 * still there after a mode change. The submit button marks the screen busy and launches
 * authSubmit, handing it every state it may read or change, including mode, message and busy.
 */
package id.ixtavo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ixtavo.app.data.AttendanceRepository
import id.ixtavo.app.ui.canvas
import id.ixtavo.app.ui.navy
import id.ixtavo.app.ui.teal

import kotlinx.coroutines.launch

@Composable
fun SignInScreen(repo: AttendanceRepository, onSignedIn: () -> Unit) {
    val mode = remember { mutableStateOf(AuthMode.LOGIN) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    // No bot-check widget runs here, so the token stays null.
    val token = remember { mutableStateOf<String?>(null) }
    // This is the text shown under the submit button; go clears it on every mode switch.
    val message = remember { mutableStateOf<String?>(null) }
    val challengeKey = remember { mutableIntStateOf(0) }
    // This screen only ever sets busy to true. The button is enabled again only when authSubmit,
    // which receives this state, sets it back to false.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The mode is read once per composition, so every when and if below sees the same mode.
    val m = mode.value

    Column(
        Modifier.fillMaxSize().background(canvas).padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Ixtavo", color = teal, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text(
            when (m) {
                AuthMode.LOGIN -> "Masuk ke akun Anda"
                AuthMode.REGISTER -> "Buat akun baru"
                AuthMode.VERIFY -> "Verifikasi email"
                AuthMode.FORGOT -> "Lupa password"
                AuthMode.RESET -> "Atur ulang password"
            },
            color = navy, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(18.dp))
        Card(shape = RoundedCornerShape(22.dp)) {
            Column(Modifier.padding(18.dp)) {
                // Fields per mode: REGISTER shows name, email and password; LOGIN shows email and
                // password; FORGOT shows email only; VERIFY shows the OTP only; RESET shows the
                // OTP and a new password. The new-password field writes into the same password
                // state as the login field.
                if (m == AuthMode.REGISTER) AuthField("Nama", name)
                if (m == AuthMode.LOGIN || m == AuthMode.REGISTER || m == AuthMode.FORGOT) AuthField("Email", email)
                if (m == AuthMode.VERIFY || m == AuthMode.RESET) AuthField("Kode OTP", otp)
                if (m == AuthMode.LOGIN || m == AuthMode.REGISTER) AuthField("Password", password, secret = true)
                if (m == AuthMode.RESET) AuthField("Password baru", password, secret = true)
                Spacer(Modifier.height(12.dp))
                // busy is set before the coroutine starts. Once the screen recomposes, the
                // disabled button keeps further taps from launching a second submit.
                Button(
                    onClick = {
                        busy.value = true
                        scope.launch { authSubmit(repo, mode, email, password, token, onSignedIn, name, message, otp, challengeKey, busy) }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(when (m) {
                        AuthMode.LOGIN -> "Masuk"
                        AuthMode.REGISTER -> "Daftar"
                        AuthMode.VERIFY -> "Verifikasi"
                        AuthMode.FORGOT -> "Kirim kode OTP"
                        AuthMode.RESET -> "Simpan password"
                    })
                }
                message.value?.let { Text(it, color = navy, modifier = Modifier.padding(top = 10.dp)) }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Clearing the message on each switch keeps a result from one mode from showing in the
        // next, while the fields keep their contents.
        fun go(to: AuthMode) { mode.value = to; message.value = null }
        // From LOGIN the links lead to REGISTER or FORGOT. Every other mode offers only the way
        // back to LOGIN.
        if (m == AuthMode.LOGIN) {
            TextButton(onClick = { go(AuthMode.REGISTER) }) { Text("Belum punya akun? Daftar") }
            TextButton(onClick = { go(AuthMode.FORGOT) }) { Text("Lupa password?") }
        } else {
            TextButton(onClick = { go(AuthMode.LOGIN) }) { Text("Kembali ke halaman masuk") }
        }
    }
}

/**
 * Draws a single-line outlined field bound both ways to state. secret only masks the displayed
 * text through PasswordVisualTransformation; the state still holds the typed value.
 */
@Composable
private fun AuthField(label: String, state: MutableState<String>, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
    )
}
