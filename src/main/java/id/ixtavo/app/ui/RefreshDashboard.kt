package id.ixtavo.app.ui

import androidx.compose.runtime.MutableState
import id.ixtavo.app.data.AttendanceRepository
import id.ixtavo.app.data.DashboardResponse
import kotlinx.coroutines.CancellationException

/**
 * Refresh reuses modernDashboardPageLoad, passing all four states through unchanged and in order.
 */
internal suspend fun refreshDashboard(
    refreshing: MutableState<Boolean>,
    repository: AttendanceRepository,
    data: MutableState<DashboardResponse?>,
    error: MutableState<String>
) { modernDashboardPageLoad(refreshing, repository, data, error) }

/**
 * ModernDashboardPage's load() on plain states: a failure keeps the previous data and sets the
 * error, which is cleared only after a successful load. A cancelled load is no failure.
 */
internal suspend fun modernDashboardPageLoad(
    refreshing: MutableState<Boolean>,
    repository: AttendanceRepository,
    data: MutableState<DashboardResponse?>,
    error: MutableState<String>
) {
    refreshing.value = true
    runCatching { data.value = repository.dashboard(); error.value = "" }
        .onFailure { if (it is CancellationException) throw it; error.value = it.message ?: "" }
    refreshing.value = false
}
