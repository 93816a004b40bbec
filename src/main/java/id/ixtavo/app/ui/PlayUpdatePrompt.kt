/*
 * Asks Google Play whether a newer build exists and shows two dialogs in turn: one that starts a
 * flexible download, and one that installs the finished download. Two state values drive them:
 * `available` holds the update info and `downloaded` holds the download flag. The install listener
 * and the one-time query both write to this state. The recomposition then decides which dialog
 * appears.
 */
package id.ixtavo.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Updater in-app via Google Play (In-App Update API).
 *
 * Hanya aktif saat build terpasang lewat Play; kalau bukan (build APK langsung)
 * [manager.getAppUpdateInfo] gagal dan prompt tidak pernah muncul — aman.
 *
 * - Mode FLEXIBLE untuk pembaruan yang tersedia.
 * - Menampilkan dialog "Perbarui" pada pembaruan tersedia, lalu dialog
 *   "Pasang & mulai ulang" setelah unduhan FLEXIBLE selesai.
 */
@Composable
fun PlayUpdatePrompt() {
    val context = LocalContext.current
    // Keyed on context, so a new manager, and with it fresh runs of both effects below, is created
    // only when the context changes.
    val manager = remember(context) { AppUpdateManagerFactory.create(context) }

    // Non-null only while the first dialog should be visible; every button and dismissal sets it
    // back to null, so the prompt appears once per query.
    var available by remember { mutableStateOf<AppUpdateInfo?>(null) }
    // Set from two sources: the listener during this session, and the initial query for a download
    // finished earlier.
    var downloaded by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { /* hasil alur pembaruan tidak dipakai */ }

    // Remembered so that the instance unregistered in onDispose is the same one registered.
    val listener = remember {
        InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) downloaded = true
        }
    }
    DisposableEffect(manager) {
        manager.registerListener(listener)
        onDispose { manager.unregisterListener(listener) }
    }

    // Only the success callback is attached, so a failed query leaves both dialogs hidden.
    LaunchedEffect(manager) {
        manager.appUpdateInfo.addOnSuccessListener { info ->
            downloaded = info.installStatus() == InstallStatus.DOWNLOADED
            // Both checks must pass; an available update that allows only the immediate type shows
            // no prompt.
            val ready = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            if (ready) available = info
        }
        // failure (mis. bukan install dari Play) sengaja diabaikan
    }

    available?.let { info ->
        AlertDialog(
            onDismissRequest = { available = null },
            title = { Text("Pembaruan Ixtavo Tersedia") },
            text = {
                Text("Versi baru Ixtavo sudah siap. Perbarui untuk mendapatkan perbaikan terbaru.")
            },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // Any exception from starting the flow is swallowed, and the dialog still
                        // closes.
                        manager.startUpdateFlowForResult(
                            info,
                            launcher,
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                        )
                    }
                    available = null
                }) { Text("Perbarui") }
            },
            dismissButton = {
                TextButton(onClick = { available = null }) { Text("Nanti saja") }
            }
        )
    }

    if (downloaded) {
        // The empty dismiss handler keeps this dialog open until the button calls completeUpdate.
        AlertDialog(
            onDismissRequest = { /* tunggu pengguna memilih */ },
            title = { Text("Pembaruan siap dipasang") },
            text = { Text("Pembaruan sudah diunduh dan siap dipasang dengan aman.") },
            confirmButton = {
                TextButton(onClick = { manager.completeUpdate() }) { Text("Pasang & mulai ulang") }
            }
        )
    }
}
