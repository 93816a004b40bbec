/*
 * Runs the app in one activity. A single repository built from the application context is shared
 * by every screen, and a remembered copy of the session token chooses between the sign-in screen
 * and the main screen. The main screen keeps the bottom-tab index and an optional attendance
 * capture. While the capture is open it replaces the whole scaffold. A key is incremented after
 * each finished capture and passed to the dashboard, and capture results reach the user through a
 * snackbar.
 */
package id.ixtavo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import id.ixtavo.app.data.AttendanceRepository
import id.ixtavo.app.ui.AttendanceCapture
import id.ixtavo.app.ui.CalendarPage
import id.ixtavo.app.ui.IxtavoTheme
import id.ixtavo.app.ui.ModernDashboardPage
import id.ixtavo.app.ui.PlayUpdatePrompt
import id.ixtavo.app.ui.ProfilePage

import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The token read below comes from repo.session, so a session kept from an earlier run
        // opens the main screen directly. A recreated activity builds a new repository, which
        // reads the same kept session.
        val repo = AttendanceRepository(applicationContext)
        setContent {
            IxtavoTheme {
                PlayUpdatePrompt()
                // Mirrors the kept token, so signing in and out switch the screen.
                var token by remember { mutableStateOf(repo.session.token) }
                // The sign-in callback rereads repo.session instead of receiving a token, so it
                // must be called only after the repository has stored the new token.
                if (token == null) SignInScreen(repo) { token = repo.session.token }
                else MainScreen(repo) { token = null }
            }
        }
    }
}

@Composable
private fun MainScreen(repo: AttendanceRepository, onSignedOut: () -> Unit) {
    // The tab index matches the order of the navigation items: 0 is the dashboard, 1 the calendar,
    // and any other value the profile.
    var tab by remember { mutableIntStateOf(0) }
    // Null while no capture is open, else whether it clocks in.
    var capture by remember { mutableStateOf<Boolean?>(null) }
    // Incremented after each finished capture and handed to ModernDashboardPage, so the dashboard
    // receives a new value each time a clock-in or clock-out completes.
    var dashboardKey by remember { mutableIntStateOf(0) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // onDone closes the capture, bumps dashboardKey and shows a non-null message in the snackbar;
    // showSnackbar suspends, so it runs in the remembered scope. onBack only closes the capture.
    capture?.let { clockIn ->
        AttendanceCapture(repo, clockIn, onDone = { message ->
            capture = null
            dashboardKey++
            message?.let { scope.launch { snackbar.showSnackbar(it) } }
        }, onBack = { capture = null })
        // The early return keeps the scaffold and bottom bar off screen during a capture. The tab
        // and key states survive because they are remembered before this branch.
        return
    }
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            NavigationBar {
                // The list order fixes the indices that the when below switches on.
                listOf("Beranda" to Icons.Rounded.Home, "Kalender" to Icons.Rounded.CalendarMonth, "Profil" to Icons.Rounded.Person)
                    .forEachIndexed { i, (label, icon) ->
                        NavigationBarItem(selected = tab == i, onClick = { tab = i }, icon = { Icon(icon, null) }, label = { Text(label) })
                    }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (tab) {
                // true opens the capture for clocking in, false for clocking out.
                0 -> ModernDashboardPage(repo, dashboardKey, onIn = { capture = true }, onOut = { capture = false })
                1 -> CalendarPage(repo)
                else -> ProfilePage(repo, onSignedOut)
            }
        }
    }
}
