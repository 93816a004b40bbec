/*
 * Tests the profile tab end to end. It saves name, phone and a picked photo and checks them after
 * the page reloads and on the dashboard. It runs the change-password dialog's local check and then
 * the server's. It also checks that logout clears the kept token and that the server stops
 * accepting that token.
 */
package id.ixtavo.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import id.ixtavo.app.data.ApiException
import id.ixtavo.app.data.AttendanceRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * The email appears only after the profile request returns and the summary card is drawn.
     */
    private fun openProfile(): AttendanceRepository {
        val repo = host.signedIn()
        host.launch()
        compose.awaitText("Profil")
        compose.tap("Profil")
        compose.awaitText("budi@ixtavo.example")
        return repo
    }

    @Test
    fun savedNameAndPhoneAndPhotoShowAfterAReloadAndOnTheDashboard() {
        openProfile()
        compose.onNode(hasText("Shift 1 • 08:00 — 17:00")).assertExists()
        compose.tap("Pilih foto")
        // host.pick answers the picker that "Pilih foto" started, and the page copies the file
        // into its cache.
        host.pick(File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        compose.awaitText("Foto baru dipilih")
        compose.type("Nama", "Bambang Wijaya"); compose.type("No. HP", "089900"); compose.tap("Simpan")
        compose.awaitText("Profil berhasil diperbarui.")
        // Leaving and reopening the tab makes ProfilePage fetch the profile again, so the fields
        // show the values the server saved.
        compose.tap("Kalender"); compose.tap("Profil")
        compose.await { compose.onAllNodes(hasText("089900")).fetchSemanticsNodes().isNotEmpty() }
        // hasSetTextAction limits the match to the name field rather than the summary card.
        compose.onNode(hasText("Bambang Wijaya") and hasSetTextAction()).assertExists()
        compose.tap("Beranda")
        compose.awaitText("Halo, Bambang")
        compose.onNode(hasContentDescription("Foto profil")).assertExists()
    }

    @Test
    fun changePasswordChecksTheConfirmationThenTheServer() {
        openProfile()
        compose.tap("Ubah password")
        // With a wrong current password as well, the server would answer "Password lama salah.".
        compose.type("Password lama", "bukan12345"); compose.type("Password baru", "gantibaru1"); compose.type("Konfirmasi password", "gantibaru2"); compose.tap("Simpan")
        // The mismatch is caught in the dialog before any request is sent.
        compose.awaitText("Konfirmasi password tidak sama.")
        compose.type("Konfirmasi password", "gantibaru1"); compose.tap("Simpan")
        // Now the request reaches the server, and its refusal is written into the dialog's error
        // line.
        compose.awaitText("Password lama salah.")
        compose.type("Password lama", "rahasia123"); compose.tap("Simpan")
        compose.awaitText("Password berhasil diubah.")
        // Signing in with the new password throws if the change did not take effect.
        runBlocking { host.signedIn(password = "gantibaru1") }
    }

    @Test
    fun logoutShowsSignInDropsTheTokenAndTheServerRefusesIt() {
        val repo = openProfile()
        val old = repo.session.token
        compose.tap("Keluar")
        compose.awaitText("Masuk ke akun Anda")
        assertNull(repo.session.token)
        // The old token is put back by hand to check that the server no longer accepts it.
        repo.session.token = old
        val refused = assertThrows(ApiException::class.java) { runBlocking { repo.profile() } }
        assertEquals("Unauthenticated.", refused.message)
    }
}
