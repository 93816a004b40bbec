package id.ixtavo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label content of a text button in the month/year dialog.
internal fun monthButtonLabel(name: String): @Composable RowScope.() -> Unit = {
    Text(name)
}
