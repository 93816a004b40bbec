package id.ixtavo.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import id.ixtavo.app.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class SignInTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun awaitText(text: String) = compose.await { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsLoginThenKeptSessionShowsDashboardAcrossRestarts() {
        host.launch()
        awaitText("Masuk ke akun Anda")
        type("Email", "budi@ixtavo.example"); type("Password", "rahasia123"); tap("Masuk")
        awaitText("Halo, Budi")
        host.scenario!!.recreate()
        awaitText("Halo, Budi")
        host.scenario!!.close()
        assertNotNull(SessionStore(ApplicationProvider.getApplicationContext()).token)
        host.launch()
        awaitText("Halo, Budi")
    }

    @Test
    fun wrongPasswordShowsServerMessageAndStaysOnForm() {
        host.launch()
        type("Email", "budi@ixtavo.example"); type("Password", "salah12345"); tap("Masuk")
        awaitText("Email atau password salah.")
        compose.onNodeWithText("Masuk ke akun Anda").assertExists()
    }
}
