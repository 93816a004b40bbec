package id.ixtavo.app.ui

import androidx.compose.runtime.MutableState
import id.ixtavo.app.data.AttendanceRepository
import id.ixtavo.app.data.DashboardResponse

/**
 * Refresh reuses modernDashboardPageLoad, passing all four states through unchanged and in order.
 */
internal suspend fun refreshDashboard(
    refreshing: MutableState<Boolean>,
    repository: AttendanceRepository,
    data: MutableState<DashboardResponse?>,
    error: MutableState<String>
) { modernDashboardPageLoad(refreshing, repository, data, error) }
