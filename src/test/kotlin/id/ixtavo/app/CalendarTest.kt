/*
 * Tests the calendar tab against the seeded month of attendance records. The month is reached once
 * with the month arrows and once through the month-and-year picker dialog. Both paths end in the
 * same checks of the month's totals, a late day's details and an overtime day.
 */
package id.ixtavo.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun openCalendar() {
        host.signedIn()
        host.launch()
        compose.awaitText("Kalender")
        compose.tap("Kalender")
        compose.awaitText("Kalender Absensi")
    }

    /** The seeded month, November 2026, with four records: three on time, one 25 minutes late. */
    private fun assertSeededMonth() {
        compose.awaitText("November 2026")
        compose.await { compose.onAllNodes(hasText("4")).fetchSemanticsNodes().size >= 2 }
        // 75% matches three on-time records out of four.
        compose.onNodeWithText("75%").assertExists()
        compose.tap("3")
        compose.awaitText("3 November 2026")
        compose.onNodeWithText("Masuk 08:25  •  Pulang 17:00").assertExists()
        compose.onNodeWithText("Terlambat 25 menit").assertExists()
        compose.tap("4")
        compose.awaitText("Lembur 90 menit")
    }

    @Test
    fun arrowsReachTheSeededMonth() {
        openCalendar()
        // Counts months from now back to the seeded month. For example, a January of the following
        // year gives 1 * 12 + 1 - 11 = 2 presses.
        val steps = YearMonth.now().let { (it.year - 2026) * 12 + it.monthValue - 11 }
        // The first clickable node on screen is pressed as the previous-month arrow; the node at
        // index 1 below is pressed to move one month forward.
        repeat(steps) { compose.onAllNodes(hasClickAction())[0].performClick() }
        assertSeededMonth()
        compose.onAllNodes(hasClickAction())[1].performClick()
        // Day 1 of the month after the seeded one has no records.
        compose.tap("1")
        compose.awaitText("Tidak ada catatan absensi.")
    }

    @Test
    fun monthPickerReachesTheSeededMonth() {
        openCalendar()
        // The heading shows the current month formatted in the id locale; tapping it opens the
        // picker.
        compose.tap(YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("id"))))
        compose.awaitText("Pilih periode")
        // The first clickable node in the picker is pressed once per year between now and the
        // seeded year.
        repeat(YearMonth.now().year - 2026) { compose.onAllNodes(hasClickAction())[0].performClick() }
        compose.tap("Nov")
        assertSeededMonth()
    }
}
