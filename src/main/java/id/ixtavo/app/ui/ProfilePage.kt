/*
 * Shows the profile tab. It has a summary card for the loaded user and shift, an edit card for
 * name, phone and a new photo, buttons for changing the password and signing out, and a
 * change-password dialog. The profile is fetched when the page enters composition; its name and
 * phone seed the editable fields, and a load failure goes into the same message line that save
 * results use. Saving, logout and password changes run as coroutines in the page's scope and write
 * their results back into the page's remembered states. The dialog's own error state carries
 * server refusals back into the open dialog.
 */
package id.ixtavo.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ixtavo.app.ChangePasswordConfirmButton
import id.ixtavo.app.data.AttendanceRepository
import id.ixtavo.app.data.User

import java.io.File
import kotlinx.coroutines.launch

@Composable
fun ProfilePage(repo: AttendanceRepository, onSignedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the profile loads. The summary card is drawn only when it is set, and a
    // successful save replaces it with the returned user.
    var user by remember { mutableStateOf<User?>(null) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Holds the cached copy of the picked image, or null when no new photo is pending. A
    // successful save clears it.
    var photo by remember { mutableStateOf<File?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var dialogOpen by remember { mutableStateOf(false) }
    // The picked image is copied into the cache, since the upload needs a file.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        photo = uri?.let { picked ->
            File(context.cacheDir, "profile_photo.jpg").also { file ->
                context.contentResolver.openInputStream(picked)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    // Keyed on Unit, so the load runs once each time the page enters composition. Switching to
    // another tab removes the page, so coming back loads the profile again. runCatching turns a
    // failed request into the message line, and a missing phone becomes an empty field.
    LaunchedEffect(Unit) {
        runCatching { repo.profile() }
            .onSuccess { user = it; name = it.name; phone = it.phone.orEmpty() }
            .onFailure { message = it.message }
    }

    Column(Modifier.fillMaxSize().background(canvas).padding(horizontal = 20.dp).verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(18.dp))
        PageHeader(Icons.Rounded.Person, "Profil", "Data akun, shift, dan keamanan")
        user?.let { u ->
            Card(Modifier.fillMaxWidth().padding(top = 18.dp), shape = RoundedCornerShape(22.dp)) {
                Column(Modifier.padding(18.dp)) {
                    Text(u.name, color = navy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(u.email, color = Color.Gray)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        u.shift?.let { "${it.name} • ${it.starts_at.take(5)} — ${it.ends_at.take(5)}" } ?: "Shift belum diatur",
                        color = teal, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Card(Modifier.fillMaxWidth().padding(top = 14.dp), shape = RoundedCornerShape(22.dp)) {
            Column(Modifier.padding(18.dp)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nama") }, singleLine = true)
                OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("No. HP") }, singleLine = true)
                // For a chosen photo only this notice appears; the image itself is not previewed.
                photo?.let { Text("Foto baru dipilih", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(onClick = { picker.launch("image/*") }, modifier = Modifier.weight(1f)) { Text("Pilih foto") }
                    Button(onClick = {
                        scope.launch {
                            // Sends the typed fields and the pending photo, which is null when
                            // none was picked. On success the page takes the returned user and
                            // message and drops the pending photo. On failure it shows the
                            // exception's message. The fields keep what was typed either way.
                            runCatching { repo.updateProfile(name, phone, photo) }
                                .onSuccess { user = it.user; photo = null; message = it.message }
                                .onFailure { message = it.message }
                        }
                    }, modifier = Modifier.weight(1f)) { Text("Simpan") }
                }
                message?.let { Text(it, color = navy, modifier = Modifier.padding(top = 10.dp)) }
            }
        }
        OutlinedButton(onClick = { dialogOpen = true }, modifier = Modifier.fillMaxWidth().padding(top = 14.dp)) { Text("Ubah password") }
        // onSignedOut runs only after repo.logout() returns, so the sign-in screen appears once
        // the logout call is done. ProfileTest expects the kept token to be null by then.
        Button(
            onClick = { scope.launch { repo.logout(); onSignedOut() } },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = danger),
        ) { Text("Keluar") }
        Spacer(Modifier.height(20.dp))
    }
    // When the change fails, the dialog stays open and the error is written into the dialog's own
    // state. When it succeeds, the dialog closes and the returned text goes into the page's
    // message line.
    if (dialogOpen) {
        ChangePasswordDialog(onDismiss = { dialogOpen = false }) { old, fresh, error ->
            scope.launch {
                runCatching { repo.changePassword(old, fresh) }
                    .onSuccess { dialogOpen = false; message = it }
                    .onFailure { error.value = it.message }
            }
        }
    }
}

/**
 * The three password fields and the error line are remembered inside the dialog, so closing it
 * drops them and reopening starts empty. The confirm button checks the confirmation locally.
 * onSave also receives the error state, so the caller can report server errors inside the dialog.
 */
@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit, onSave: (String, String, MutableState<String?>) -> Unit) {
    val old = remember { mutableStateOf("") }
    val fresh = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ubah password") },
        text = {
            Column {
                // Each field is bound to the state paired with its label and is masked. The tests
                // find the fields by these labels.
                listOf("Password lama" to old, "Password baru" to fresh, "Konfirmasi password" to confirm).forEach { (label, state) ->
                    OutlinedTextField(
                        state.value, { state.value = it }, Modifier.fillMaxWidth().padding(bottom = 6.dp),
                        label = { Text(label) }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    )
                }
                // The error stays shown until something writes a new value; typing in the fields
                // does not clear it.
                error.value?.let { Text(it, color = danger) }
            }
        },
        confirmButton = { ChangePasswordConfirmButton({ o, f -> onSave(o, f, error) }, fresh, confirm, error, old) },
        dismissButton = { TextButton(onDismiss) { Text("Batal") } },
    )
}
