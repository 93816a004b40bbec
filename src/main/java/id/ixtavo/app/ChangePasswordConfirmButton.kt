/*
 * Renders the password dialog's save button: when the new password and its confirmation differ it
 * writes a mismatch message into error, otherwise it passes the old and new passwords to onSave.
 */
package id.ixtavo.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ChangePasswordConfirmButton(
    onSave: (String, String) -> Unit,
    fresh: MutableState<String>,
    confirm: MutableState<String>,
    error: MutableState<String?>,
    old: MutableState<String>,
) {
    TextButton(onClick = {
        if (fresh.value != confirm.value) {
            error.value = "Konfirmasi password tidak sama."
        } else onSave(old.value, fresh.value)
    }) {
        Text("Simpan")
    }
}
