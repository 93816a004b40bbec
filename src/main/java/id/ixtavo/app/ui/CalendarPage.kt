/*
 * Renders a monthly attendance calendar screen: a month switcher, three summary tiles, a day grid
 * with status dots, a detail card for the chosen day and a month/year picker dialog. CalendarPage
 * owns all state (month, fetched data, selected day, loading, error, dialog flag) and passes plain
 * values and callbacks down to the private composables, which hold no state except the dialog's
 * year. Changing the month, by arrow or picker, restarts the fetch from the repository for that
 * year and month and resets the selection to day 1. The grid and detail card both find a day's
 * record by comparing its date string with the ISO form of a LocalDate.
 */
package id.ixtavo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ixtavo.app.data.AttendanceRepository
import id.ixtavo.app.data.CalendarDay
import id.ixtavo.app.data.DashboardResponse

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException

@Composable
fun CalendarPage(repo: AttendanceRepository) {
    // State survives recomposition only through remember; month is the single input that drives
    // fetching, and every other value is either loaded from it or chosen by the user.
    var month by remember { mutableStateOf(YearMonth.now()) }
    var data by remember { mutableStateOf<DashboardResponse?>(null) }
    var selected by remember { mutableStateOf(LocalDate.now()) }
    var pickerOpen by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // If the fetch throws, the previous data stays on screen and only error is set. loading is
    // cleared on both paths because the catch lets execution fall through; a load cancelled by a
    // month change is no error and leaves loading to the new load.
    suspend fun load() {
        loading = true
        try {
            data = repo.dashboard(month.year, month.monthValue)
            error = null
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            error = e.message
        }
        loading = false
    }

    // Keyed on month, so each change cancels the running load and starts a new one. selected is
    // moved to day 1 first, so the detail card never points at a day of the previous month.
    LaunchedEffect(month) {
        selected = month.atDay(1)
        load()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(canvas)
            .padding(horizontal = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(18.dp))
        PageHeader(Icons.Rounded.CalendarMonth, "Kalender Absensi", "Riwayat hadir, terlambat, dan shift")
        Spacer(Modifier.height(18.dp))
        Card(shape = RoundedCornerShape(22.dp)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { month = month.minusMonths(1) }) { Icon(Icons.Rounded.ChevronLeft, null) }
                Text(
                    month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("id"))),
                    modifier = Modifier.clickable { pickerOpen = true }.padding(12.dp),
                    fontWeight = FontWeight.Bold,
                )
                IconButton(onClick = { month = month.plusMonths(1) }) { Icon(Icons.Rounded.ChevronRight, null) }
            }
        }
        // The spinner appears only before the first successful load; later loads keep the old data
        // on screen. Meanwhile the new month's grid is drawn against the old records, which match
        // no dates, so it shows no dots until the fetch returns.
        if (loading && data == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else data?.let { d ->
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                CalendarStat("Hadir", "${d.summary.present}", teal, Modifier.weight(1f))
                // Integer percentage, rounded down, with a guard against division by zero.
                // Example: on_time 7 and present 9 give 700 / 9 = 77%.
                CalendarStat("Tepat waktu", "${if (d.summary.present == 0) 0 else d.summary.on_time * 100 / d.summary.present}%", Color(0xFF3B82F6), Modifier.weight(1f))
                CalendarStat("Terlambat", "${d.summary.late}", Color(0xFFF59E0B), Modifier.weight(1f))
            }
            CalendarGrid(month, d.calendar, selected) { selected = it }
            // A record matches only if its date string equals LocalDate.toString(), the yyyy-MM-dd
            // form; a null result shows the empty-day message.
            DetailCard(selected, d.calendar.firstOrNull { it.date == selected.toString() })
            error?.let { Text(it, color = danger, modifier = Modifier.padding(top = 8.dp)) }
            Spacer(Modifier.height(20.dp))
        }
    }
    // Drawn outside the scrolling Column so the dialog is not part of the scrolled content.
    // Picking a month closes it and sets month, which restarts the LaunchedEffect above.
    if (pickerOpen) {
        MonthYearDialog(month, onDismiss = { pickerOpen = false }, onSelect = {
            month = it
            pickerOpen = false
        })
    }
}

/**
 * A page's title row: the icon on a mint tile, then the title and a grey subtitle.
 */
@Composable
internal fun PageHeader(icon: ImageVector, title: String, subtitle: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(15.dp)).background(mint),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = teal)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = navy, fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Color.Gray)
        }
    }
}

@Composable
private fun CalendarStat(label: String, value: String, color: Color, modifier: Modifier) {
    // The caller passes a weight modifier, so the three tiles share the row width equally.
    Card(modifier, shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(13.dp)) {
            Box(Modifier.size(9.dp).clip(CircleShape).background(color))
            Spacer(Modifier.height(8.dp))
            Text(value, color = navy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(label, color = Color.Gray, fontSize = 10.sp, maxLines = 1)
        }
    }
}

@Composable
private fun CalendarGrid(month: YearMonth, list: List<CalendarDay>, selected: LocalDate, onSelect: (LocalDate) -> Unit) {
    // With duplicate dates, associateBy keeps the last record for each date.
    val byDate = list.associateBy { it.date }
    val cells = mutableListOf<LocalDate?>()
    // Leading blanks so day 1 falls under its weekday (weeks start on Monday)
    val first = month.atDay(1).dayOfWeek.value - 1
    repeat(first) { cells.add(null) }
    for (d in 1..month.lengthOfMonth()) cells.add(month.atDay(d))
    // Trailing blanks fill the last week so chunked(7) yields full rows. Example: 31 days starting
    // on Saturday give 5 + 31 = 36 cells, padded to 42, which makes six rows.
    while (cells.size % 7 != 0) cells.add(null)
    Card(Modifier.fillMaxWidth().padding(top = 14.dp), shape = RoundedCornerShape(24.dp)) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth()) {
                listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min").forEach { Text(it, Modifier.weight(1f), color = Color.Gray, fontSize = 11.sp, textAlign = TextAlign.Center) }
            }
            Spacer(Modifier.height(8.dp))
            cells.chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth()) {
                    week.forEach { date ->
                        val record = date?.let { byDate[it.toString()] }
                        // Order sets priority: a late record shows the late colour even on the
                        // "Shift 3" shift, and a day with no record gets a transparent dot that
                        // still takes up space, so day numbers stay aligned.
                        val dot = when {
                            record == null -> Color.Transparent
                            record.status == "late" -> Color(0xFFF59E0B)
                            record.shift_name == "Shift 3" -> Color(0xFF6366F1)
                            else -> teal
                        }
                        // Blank cells are null, which never equals selected, so they get no
                        // highlight. Blank cells also get no click handler, so onSelect only ever
                        // receives real dates of this month.
                        Box(
                            Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .padding(3.dp)
                                .clip(RoundedCornerShape(13.dp))
                                .background(if (date == selected) navy.copy(alpha = .10f) else Color.Transparent)
                                .then(if (date == null) Modifier else Modifier.clickable { onSelect(date) }),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (date != null) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // Bold marks days that have a record, independently of the dot
                                // colour.
                                Text("${date.dayOfMonth}", color = navy, fontWeight = if (record != null) FontWeight.Bold else FontWeight.Normal)
                                Box(Modifier.padding(top = 3.dp).size(6.dp).clip(CircleShape).background(dot))
                            }
                        }
                    }
                }
            }
            // The legend colours repeat the literal values used for the dots above and must be
            // kept in step with them by hand.
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                LegendDot(teal, "Hadir")
                LegendDot(Color(0xFFF59E0B), "Telat")
                LegendDot(Color(0xFF6366F1), "Shift 3")
            }
        }
    }
}

@Composable
private fun RowScope.LegendDot(color: Color, label: String) {
    Row(Modifier.padding(horizontal = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(4.dp))
        Text(label, color = Color.Gray, fontSize = 11.sp)
    }
}

/**
 * Shows the chosen date in Indonesian format. Without a record it shows a single grey line;
 * otherwise it shows the shift, the in and out times ("--:--" when missing) and the late and
 * overtime lines, each only when its minutes are above zero.
 */
@Composable
private fun DetailCard(date: LocalDate, record: CalendarDay?) {
    Card(Modifier.fillMaxWidth().padding(top = 14.dp), shape = RoundedCornerShape(22.dp)) {
        Column(Modifier.padding(18.dp)) {
            Text(date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("id"))), color = navy, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(9.dp))
            if (record == null) Text("Tidak ada catatan absensi.", color = Color.Gray)
            else {
                Text(record.shift_name ?: "Shift", color = teal, fontWeight = FontWeight.SemiBold)
                Text("Masuk ${record.clock_in ?: "--:--"}  •  Pulang ${record.clock_out ?: "--:--"}", color = navy)
                if (record.late_minutes > 0) Text("Terlambat ${record.late_minutes} menit", color = Color(0xFFF59E0B))
                if (record.overtime_minutes > 0) Text("Lembur ${record.overtime_minutes} menit", color = teal)
            }
        }
    }
}

@Composable
private fun MonthYearDialog(month: YearMonth, onDismiss: () -> Unit, onSelect: (YearMonth) -> Unit) {
    // Keyed on month, so the year resets to the current month's year whenever the dialog is shown
    // for a different month; changes made earlier without choosing a month are discarded.
    var year by remember(month) { mutableIntStateOf(month.year) }
    // The fixed year serves only to format the twelve abbreviated month names; it has no effect on
    // the month that gets selected.
    val labels = (1..12).map { YearMonth.of(2024, it).format(DateTimeFormatter.ofPattern("MMM", Locale("id"))) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Batal") } },
        title = { Text("Pilih periode") },
        text = {
            Column {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // The arrows keep the year within 2020 to 2100, but the starting year comes
                    // from month and may lie outside that range.
                    IconButton(onClick = { if (year > 2020) year-- }) { Icon(Icons.Rounded.ChevronLeft, null) }
                    Text("$year", fontWeight = FontWeight.Bold)
                    IconButton(onClick = { if (year < 2100) year++ }) { Icon(Icons.Rounded.ChevronRight, null) }
                }
                // chunked(3) gives four rows of three, in order January to December.
                labels.chunked(3).forEachIndexed { r, row ->
                    Row(Modifier.fillMaxWidth()) {
                        row.forEachIndexed { c, label ->
                            val idx = r * 3 + c + 1
                            TextButton(onClick = { onSelect(YearMonth.of(year, idx)) }, modifier = Modifier.weight(1f)) { Text(label) }
                        }
                    }
                }
            }
        },
    )
}
