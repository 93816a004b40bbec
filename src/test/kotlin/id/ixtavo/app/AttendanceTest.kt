/*
 * Tests attendance against the local API server that AppHost starts, partly through the repository
 * and partly through the running activity. The repository tests check several things: the clock-in
 * status and its message, the once-a-day rule, the geofence and mock-location refusals, clocking
 * out before clocking in, and errors that carry either the server's message or the status code.
 * The UI tests check that the dashboard follows clock-in and clock-out after a pull to refresh,
 * and that the clock-in button opens the capture screen and its back control returns.
 */
package id.ixtavo.app

import android.content.Context
import android.location.Location
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import id.ixtavo.app.data.ApiException
import id.ixtavo.app.data.AttendanceRepository
import java.io.File
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttendanceTest {
    /**
     * The rule order starts the host, which sets up the server, permissions and display, before
     * the empty compose rule. The compose rule then attaches to the activity that each test
     * launches itself.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /** A position inside the seeded Kantor Pusat geofence, or [north] meters away from it. */
    private fun at(north: Double = 0.0, mock: Boolean = false) = Location("gps").apply {
        // The point moves north by north meters, at about 111,195 meters per degree of latitude,
        // so at(north = 500.0) lands 500 m away. The accuracy and the mock flag are set on the
        // Location the repository sends.
        latitude = -6.175392 + north / 111_195; longitude = 106.827153; accuracy = 5f; isMock = mock
    }

    /**
     * This is a getter, so each use creates a new temp file holding three bytes as the photo.
     */
    private val selfie get() = File.createTempFile("selfie_", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

    @Test
    fun clockInIsLateOrOnTimeByTheShiftAndOncePerDay() = runBlocking {
        val repo = host.signedIn()
        val response = repo.attendance(selfie, at(), clockIn = true)
        // Evaluated after the request in Asia/Jakarta time against 08:10. The expected status and
        // message follow whichever side of that time the test runs on.
        val late = LocalTime.now(ZoneId.of("Asia/Jakarta")).isAfter(LocalTime.of(8, 10))
        assertEquals(if (late) "late" else "on_time", response.attendance.status)
        // late_minutes is truncated with toInt before it goes into the expected message.
        assertEquals(response.message, if (late) "Absen masuk tercatat, terlambat ${response.attendance.late_minutes.toInt()} menit." else "Absen masuk tercatat, tepat waktu.")
        // assertThrows takes a plain lambda, so each suspend call is wrapped in its own
        // runBlocking.
        val again = assertThrows(ApiException::class.java) { runBlocking { repo.attendance(selfie, at(), clockIn = true) } }
        assertEquals("Anda sudah absen masuk hari ini.", again.message)
    }

    @Test
    fun outsideTheGeofenceOrWithAMockLocationTheServerRefuses() = runBlocking {
        val repo = host.signedIn()
        val far = assertThrows(ApiException::class.java) { runBlocking { repo.attendance(selfie, at(north = 500.0), clockIn = true) } }
        assertEquals("Anda berada 500 m dari Kantor Pusat (radius 100 m).", far.message)
        val mock = assertThrows(ApiException::class.java) { runBlocking { repo.attendance(selfie, at(mock = true), clockIn = true) } }
        assertEquals("Lokasi palsu terdeteksi. Matikan aplikasi lokasi palsu.", mock.message)
        // AppHost starts a new server for each test and both earlier requests were refused, so
        // this user has no clock-in yet and the clock-out is refused.
        val out = assertThrows(ApiException::class.java) { runBlocking { repo.attendance(selfie, at(), clockIn = false) } }
        assertEquals("Anda belum absen masuk hari ini.", out.message)
    }

    @Test
    fun dashboardFollowsClockInAndOut() {
        val repo = host.signedIn()
        // signedIn stores the token in the kept session before launch, so MainActivity opens on
        // the dashboard directly.
        host.launch()
        compose.awaitText("Halo, Budi")
        compose.onNodeWithText("08:00 — 17:00").assertExists()
        compose.onNodeWithText("Kantor Pusat (100 m) • Gudang (50 m)").assertExists()
        val clockedIn = runBlocking { repo.attendance(selfie, at(), clockIn = true) }.attendance
        // The clock-in went through the repository rather than the UI, so the dashboard can only
        // show it after a swipe down asks it to refresh.
        compose.onRoot().performTouchInput { swipeDown() }
        // clock_in_at is an offset timestamp; its local time is cut to HH:mm, so a value ending in
        // T08:03:12+07:00 gives 08:03. That is the text the Masuk row must show.
        val time = OffsetDateTime.parse(clockedIn.clock_in_at).toLocalTime().toString().take(5)
        compose.await { compose.onAllNodes(hasText("Masuk") and hasText(time)).fetchSemanticsNodes().isNotEmpty() }
        // After a clock-in the Masuk button is disabled and Pulang is enabled.
        compose.onNode(hasText("Masuk") and hasClickAction()).assertIsNotEnabled()
        compose.onNode(hasText("Pulang") and hasClickAction()).assertIsEnabled()
        runBlocking { repo.attendance(selfie, at(), clockIn = false) }
        compose.onRoot().performTouchInput { swipeDown() }
        compose.awaitText("Absensi hari ini selesai")
    }

    @Test
    fun masukOpensTheCaptureScreenAndBackReturns() {
        host.signedIn()
        host.launch()
        compose.awaitText("Halo, Budi")
        // hasClickAction picks the Masuk button over any other node with that text.
        compose.onNode(hasText("Masuk") and hasClickAction()).performClick()
        compose.awaitText("Absen Masuk")
        compose.onNodeWithText("Arahkan kamera ke wajah").assertExists()
        // Lets the screen bind the camera while it is still shown.
        ProcessCameraProvider.getInstance(ApplicationProvider.getApplicationContext()).get(10, TimeUnit.SECONDS)
        // await idles the main looper once before checking, so the camera binding posted there
        // runs while the screen is still shown.
        compose.await { true }
        // The shutter stays disabled without a face; the one enabled control is the back arrow.
        compose.onNode(hasClickAction() and isEnabled()).performClick()
        compose.awaitText("Halo, Budi")
    }

    @Test
    fun errorsCarryTheServerMessageOrElseTheStatusCode() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A fresh repository signs in with a wrong password, and the thrown exception carries the
        // server's text.
        val wrong = assertThrows(ApiException::class.java) { runBlocking { AttendanceRepository(context).login("budi@ixtavo.example", "salah", null) } }
        assertEquals("Email atau password salah.", wrong.message)
        // Under /storage/ the stand-in answers a missing file with a bare 404.
        System.setProperty("ixtavo.api.url", host.server.url.replace("api/v1/", "storage/"))
        // A new repository is built after the property changes, so its profile request goes to the
        // changed base URL. The bare 404 leaves the exception with the status-code text.
        val bare = assertThrows(ApiException::class.java) { runBlocking { AttendanceRepository(context).profile() } }
        assertEquals("Permintaan gagal (404)", bare.message)
    }
}
