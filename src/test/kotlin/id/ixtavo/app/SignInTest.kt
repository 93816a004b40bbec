/*
 * Tests the sign-in screen's flows through the running activity. They cover a login whose session
 * survives recreation and relaunch, a wrong password, registration verified by the mailed OTP, and
 * a password reset by OTP followed by login with the new password.
 */
package id.ixtavo.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import id.ixtavo.app.data.SessionStore
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun startShowsLoginThenKeptSessionShowsDashboardAcrossRestarts() {
        host.launch()
        compose.awaitText("Masuk ke akun Anda")
        compose.type("Email", "budi@ixtavo.example"); compose.type("Password", "rahasia123"); compose.tap("Masuk")
        compose.awaitText("Halo, Budi")
        // recreate rebuilds the activity and with it the repository, which still finds the stored
        // token.
        host.scenario!!.recreate()
        compose.awaitText("Halo, Budi")
        host.scenario!!.close()
        // After the scenario closes, a fresh SessionStore still reads a token, so the session
        // outlives the activity.
        assertNotNull(SessionStore(ApplicationProvider.getApplicationContext()).token)
        host.launch()
        compose.awaitText("Halo, Budi")
    }

    @Test
    fun wrongPasswordShowsServerMessageAndStaysOnForm() {
        host.launch()
        compose.type("Email", "budi@ixtavo.example"); compose.type("Password", "salah12345"); compose.tap("Masuk")
        compose.awaitText("Email atau password salah.")
        compose.onNodeWithText("Masuk ke akun Anda").assertExists()
    }

    @Test
    fun registerThenTheMailedOtpVerifiesAndSignsIn() {
        host.launch()
        compose.tap("Belum punya akun? Daftar")
        compose.type("Nama", "Sari Dewi"); compose.type("Email", "sari@ixtavo.example"); compose.type("Password", "sari12345"); compose.tap("Daftar")
        compose.awaitText("Kode OTP telah dikirim")
        compose.type("Kode OTP", "salah"); compose.tap("Verifikasi")
        compose.awaitText("Kode OTP salah.")
        // host.otp reads the last code mailed to that address from the server's captured mail
        // output.
        compose.type("Kode OTP", host.otp("sari@ixtavo.example")); compose.tap("Verifikasi")
        compose.awaitText("Halo, Sari")
    }

    @Test
    fun forgotThenResetWithTheMailedOtpAndSignInWithTheNewPassword() {
        host.launch()
        compose.tap("Lupa password?")
        compose.type("Email", "budi@ixtavo.example"); compose.tap("Kirim kode OTP")
        compose.awaitText("Kode OTP telah dikirim")
        compose.type("Kode OTP", host.otp("budi@ixtavo.example")); compose.type("Password baru", "barubaru1"); compose.tap("Simpan password")
        compose.awaitText("Password berhasil diubah.")
        compose.type("Email", "budi@ixtavo.example"); compose.type("Password", "barubaru1"); compose.tap("Masuk")
        compose.awaitText("Halo, Budi")
    }
}
