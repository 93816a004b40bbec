/*
 * Draws one circular day cell of a monthly attendance grid: it looks up that day's record by its
 * date string and tints the circle by attendance status.
 */
package id.ixtavo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ixtavo.app.data.CalendarDay
import id.ixtavo.app.ui.danger
import id.ixtavo.app.ui.navy
import id.ixtavo.app.ui.teal

import java.time.YearMonth

@Composable
private fun LazyGridItemScope.AttendanceCalendarItem(map: Map<String, CalendarDay>, month: YearMonth, index: Int) {
    // The index is zero-based, so the day is index + 1, and the key is that date in ISO yyyy-MM-dd
    // form; atDay throws if index + 1 is past the month's length.
    val info = map[month.atDay(index + 1).toString()]
    // A missing record or an unlisted status leaves the circle transparent.
    val color = when (info?.status) {
        "absent" -> danger; "on_time" -> teal; "late" -> Color(0xFFF59E0B); else -> Color.Transparent
    }
    Box(
        Modifier.aspectRatio(1f).padding(4.dp).clip(CircleShape).background(color),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            (index + 1).toString(),
            color = if (info != null) Color.White else navy,
            fontSize = 12.sp,
        )
    }
}
