/*
 * Shows an attendance dashboard in Jetpack Compose. ModernDashboardPage fetches a
 * DashboardResponse from the repository and keeps it in remembered state, together with an error
 * text and a refreshing flag. It hands the loaded value to DashboardContent. The initial effect, a
 * change of key and a pull-to-refresh all reload through the same load function. DashboardContent
 * builds the greeting, date, photo, shift card, clock buttons or a finished-day card, locations
 * and the monthly summary, using dashboardTime and duration to format values. Clocking in and out
 * happens outside, through the onIn and onOut callbacks.
 */
package id.ixtavo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.ixtavo.app.data.AttendanceRepository
import id.ixtavo.app.data.DashboardResponse
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The key value is the reload trigger: each new value restarts the effect below, cancelling any
 * load it is running and fetching again.
 */
@Composable
fun ModernDashboardPage(
    repo: AttendanceRepository,
    key: Int,
    onIn: () -> Unit,
    onOut: () -> Unit,
) {
    // data stays null until the first successful load and is only replaced by later successes,
    // never cleared.
    var data by remember { mutableStateOf<DashboardResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Every load sets this flag, including the one started by the effect, so the pull indicator
    // also shows during the first load.
    var refreshing by remember { mutableStateOf(false) }
    // Pull refreshes run in this composition-bound scope, separately from the effect, so a pull
    // refresh and an effect load can overlap. Whichever finishes last sets data, and the first to
    // finish clears refreshing.
    val scope = rememberCoroutineScope()

    // Failures keep the previous data, so a failed refresh leaves the last dashboard on screen.
    // The error text is only visible while nothing has loaded yet, and it is cleared only after a
    // successful load. A load cancelled by a new key is no failure: the reload goes on.
    suspend fun load() {
        refreshing = true
        runCatching { data = repo.dashboard(); error = null }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
        // This line is skipped when the load is cancelled, because the exception is rethrown
        // above. The restarted load resets the flag when it completes.
        refreshing = false
    }

    // Runs once on first composition and again whenever key changes.
    LaunchedEffect(key) { load() }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { scope.launch { load() } },
        modifier = Modifier.fillMaxSize().background(canvas),
    ) {
        // Copied into a local val because the delegated state property cannot be smart-cast after
        // the null check.
        val dashboard = data
        if (dashboard == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A spinner shows until the first result. An error replaces it only when no data
                // has ever loaded; the Elvis fallback exists because error cannot be smart-cast
                // either.
                if (error == null) CircularProgressIndicator() else Text(error ?: "", color = danger)
            }
        } else {
            DashboardContent(dashboard, onIn, onOut)
        }
    }
}

@Composable
private fun DashboardContent(dashboard: DashboardResponse, onIn: () -> Unit, onOut: () -> Unit) {
    // server_time is parsed as an ISO offset date-time. An unparsable or unexpected value yields
    // null and the header falls back to "Hari ini".
    val today = runCatching { OffsetDateTime.parse(dashboard.server_time) }.getOrNull()
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(24.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                // Only the first word of the name is shown, so "Ana Putri" becomes "Ana". A name
                // with no space is shown whole.
                Text("Halo, ${dashboard.user.name.substringBefore(' ')} 👋", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = navy)
                // Locale("id") gives Indonesian day and month names. The date is taken in the
                // offset carried by server_time, not the device zone.
                Text(today?.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale("id"))) ?: "Hari ini", color = Color.Gray)
            }
            Surface(modifier = Modifier.size(58.dp), shape = CircleShape, color = mint) {
                // Uploaded files are served from the API's host root, next to the API path.
                val photoUrl = dashboard.user.profile_photo_path?.let { path ->
                    AttendanceRepository.baseUrl.substringBefore("/api/") + "/storage/" + path
                }
                if (photoUrl != null) {
                    AsyncImage(
                        model = photoUrl,
                        contentDescription = "Foto profil",
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(Icons.Rounded.Person, null, modifier = Modifier.padding(15.dp), tint = teal)
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = navy),
        ) {
            Column(Modifier.padding(22.dp)) {
                Text(dashboard.user.shift?.name ?: "Shift belum diatur", color = Color.White.copy(.7f))
                // take(5) keeps the first five characters, so a value like 08:00:00 shows as
                // 08:00. A missing shift or a missing time shows --:--.
                Text("${dashboard.user.shift?.starts_at?.take(5) ?: "--:--"} — ${dashboard.user.shift?.ends_at?.take(5) ?: "--:--"}", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(20.dp))
                // Once clock-out exists, the day counts as finished and the buttons are replaced.
                // Otherwise Masuk is enabled only before clock-in, and Pulang only after it.
                if (dashboard.today?.clock_out_at != null) {
                    CompletedAttendanceCard(dashboard)
                } else {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        DashboardAttendanceButton(
                            "Masuk",
                            dashboard.today?.clock_in_at?.let(::dashboardTime) ?: "--:--",
                            Icons.Rounded.Login,
                            dashboard.today?.clock_in_at == null,
                            onIn,
                            Modifier.weight(1f),
                        )
                        DashboardAttendanceButton(
                            "Pulang",
                            dashboard.today?.clock_out_at?.let(::dashboardTime) ?: "--:--",
                            Icons.Rounded.Logout,
                            dashboard.today?.clock_in_at != null,
                            onOut,
                            Modifier.weight(1f),
                        )
                    }
                }
            }
        }
        // The single location is a fallback used only when the locations list is empty. If both
        // are absent, the location row is not shown.
        val dashboardLocations = dashboard.locations.ifEmpty { listOfNotNull(dashboard.location) }
        if (dashboardLocations.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.LocationOn, null, tint = teal)
                Spacer(Modifier.width(6.dp))
                Text(dashboardLocations.joinToString(" • ") { "${it.name} (${it.radius_meters} m)" }, color = Color.Gray, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
        Text("Ringkasan bulan ini", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = navy)
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each summary tile takes equal width through weight, and the two rows lay out the
            // four counters as a two-by-two grid.
            DashboardSummary("Hadir", dashboard.summary.present.toString(), teal, modifier = Modifier.weight(1f))
            DashboardSummary("Tepat waktu", dashboard.summary.on_time.toString(), Color(0xFF3B82F6), modifier = Modifier.weight(1f))
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            DashboardSummary("Terlambat", dashboard.summary.late.toString(), Color(0xFFF59E0B), modifier = Modifier.weight(1f))
            // Monthly overtime arrives as an Int and is formatted by duration, unlike the daily
            // Double value in the completed card.
            DashboardSummary("Lembur", duration(dashboard.summary.overtime_minutes), Color(0xFF8B5CF6), modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(24.dp))
        Text("Copyright © 2026 Sample Studio", modifier = Modifier.fillMaxWidth(), color = Color.Gray, fontSize = 12.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun CompletedAttendanceCard(dashboard: DashboardResponse) {
    // The caller only invokes this when today has a clock-out, so today is non-null there. The
    // early return just makes the function safe on its own.
    val attendance = dashboard.today ?: return
    Surface(shape = RoundedCornerShape(18.dp), color = Color.White.copy(alpha = .1f)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.CheckCircle, null, tint = teal)
                Spacer(Modifier.width(8.dp))
                Text("Absensi hari ini selesai", color = Color.White, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column {
                    Text("Masuk", color = Color.White.copy(alpha = .65f), fontSize = 12.sp)
                    Text(attendance.clock_in_at?.let(::dashboardTime) ?: "--:--", color = Color.White, fontWeight = FontWeight.Bold)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("Pulang", color = Color.White.copy(alpha = .65f), fontSize = 12.sp)
                    Text(attendance.clock_out_at?.let(::dashboardTime) ?: "--:--", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            // Daily overtime is a Double. toInt truncates before formatting, so 90.7 minutes shows
            // as "Lembur 1j 30m".
            if (attendance.overtime_minutes > 0.0) {
                Text(
                    "Lembur ${duration(attendance.overtime_minutes.toInt())}",
                    modifier = Modifier.padding(top = 8.dp),
                    color = teal,
                )
            }
        }
    }
}

@Composable
private fun RowScope.DashboardAttendanceButton(label: String, time: String, icon: ImageVector, enabled: Boolean, onClick: () -> Unit, modifier: Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier.height(82.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = teal, disabledContainerColor = Color.White.copy(alpha = .12f), disabledContentColor = Color.White.copy(alpha = .6f)),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null)
            Text(label, fontWeight = FontWeight.Bold)
            Text(time, fontSize = 12.sp)
        }
    }
}

@Composable
private fun DashboardSummary(label: String, value: String, color: Color, modifier: Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
    ) {
        Column(Modifier.padding(15.dp)) {
            // An 8 dp dot in the tile's accent colour is the only thing that tells the four tiles
            // apart visually.
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
            Spacer(Modifier.height(10.dp))
            Text(value, color = navy, fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Text(label, color = Color.Gray, fontSize = 11.sp)
        }
    }
}

/**
 * The parsed time is formatted in the offset written in the string itself, with no conversion to
 * the device zone. If parsing fails, the first five characters are used, so "08:15:00" shows as
 * 08:15.
 */
private fun dashboardTime(raw: String): String = runCatching {
    OffsetDateTime.parse(raw).format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault(raw.take(5))

/**
 * Under an hour, the result is plain minutes, so 45 gives "45 mnt". From 60 up, it is hours and
 * remaining minutes, so 135 gives "2j 15m". Negative values fall in the first branch.
 */
private fun duration(minutes: Int): String = if (minutes < 60) "$minutes mnt" else "${minutes / 60}j ${minutes % 60}m"
