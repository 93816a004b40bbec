/*
 * Takes a front-camera selfie for clocking in or out, and submits it only after camera and
 * fine-location permission are granted and exactly one face is in view. AttendanceCapture holds
 * the permission, busy and message state and shows either a permission prompt or CameraPreview.
 * CameraPreview binds preview, still capture and face analysis to the lifecycle and draws the
 * detected boxes. Once a photo is saved, it hands the file back, and AttendanceCapture gets a
 * high-accuracy fix through getPreciseLocation and passes file, location and clockIn to the
 * repository. Success goes to onDone with a message, and failure shows the error text so the user
 * can try again.
 */
package id.ixtavo.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.location.Location
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import id.ixtavo.app.data.AttendanceRepository
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max

/**
 * The busy flag is true from a saved photo until both the location lookup and the repository call
 * have finished. The message shows progress first and then any error text. The onDone callback is
 * reached only on success, so errors keep the user on this screen.
 */
@Composable
fun AttendanceCapture(
    repository: AttendanceRepository,
    clockIn: Boolean,
    onDone: (String?) -> Unit,
    onBack: () -> Unit
) {
    // Back is always intercepted, even mid-submission. Leaving this composable cancels the
    // coroutine started from scope, because rememberCoroutineScope ties it to the composition.
    BackHandler(enabled = true, onBack = onBack)

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var hasPermissions by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Access counts as granted only if every requested permission in the result was granted, so
    // denying either one keeps the prompt screen.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        hasPermissions = grants.all { it.value }
    }

    // This runs once when the screen enters composition, and the system dialog is launched only
    // when at least one of the two permissions is missing.
    LaunchedEffect(Unit) {
        hasPermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasPermissions) {
            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(if (clockIn) "Absen Masuk" else "Absen Pulang") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null) } }
            )
        }
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().background(navy), horizontalAlignment = Alignment.CenterHorizontally) {
            if (!hasPermissions) {
                Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Kamera dan lokasi presisi diperlukan untuk absensi.", color = Color.White)
                    Spacer(Modifier.height(16.dp))
                    // Asks again for the same two permissions, so a user who denied them first can
                    // retry without leaving the screen.
                    Button(onClick = { permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)) }) { Text("Berikan Akses") }
                    TextButton(onClick = onBack) { Text("Batal") }
                }
            } else {
                CameraPreview(
                    busy = busy,
                    message = message,
                    onCaptured = { file ->
                        busy = true
                        message = "Memastikan lokasi GPS…"
                        scope.launch {
                            // Location and upload share one runCatching, so an exception from
                            // either becomes the on-screen message instead of escaping the
                            // coroutine.
                            val result = runCatching {
                                val location = getPreciseLocation(context)
                                repository.attendance(file, location, clockIn)
                            }
                            // The busy flag is cleared before the outcome is handled, so after a
                            // failure the capture button enables again.
                            busy = false
                            result.onSuccess { onDone("Absensi berhasil.") }.onFailure { message = it.message ?: "Absensi gagal." }
                        }
                    }
                )
            }
        }
    }
}

/**
 * The capture use case, executor and detector are remembered, so recompositions reuse the same
 * instances that the camera binding and analyzer hold.
 */
@OptIn(ExperimentalGetImage::class)
@Composable
private fun CameraPreview(busy: Boolean, message: String?, onCaptured: (File) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // This favours fast capture over quality and writes JPEGs at quality 80.
    val imageCapture = remember { ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).setJpegQuality(80).build() }
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    // Fast mode with tracking, ignoring faces below the 0.15 minimum size set here; a single
    // instance serves every analysis frame.
    val detector = remember {
        FaceDetection.getClient(FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setMinFaceSize(0.15f)
            .enableTracking()
            .build())
    }
    // Holds the boxes from the latest detection together with the image size in upright
    // orientation. It is null before the first result and after a detector failure.
    var frame by remember { mutableStateOf<FaceFrame?>(null) }
    // Set from the tap until the photo is saved or fails, so a second tap cannot start another
    // capture.
    var shooting by remember { mutableStateOf(false) }
    // The analysis thread and the detector are released when the preview leaves composition.
    DisposableEffect(Unit) { onDispose { cameraExecutor.shutdown(); detector.close() } }

    Box(Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                val preview = PreviewView(viewContext)
                val cameraProviderFuture = ProcessCameraProvider.getInstance(viewContext)
                cameraProviderFuture.addListener({
                    // This runs inside the listener, after the future has completed, so get()
                    // returns without waiting.
                    val provider = cameraProviderFuture.get()
                    val previewUseCase = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                    // KEEP_ONLY_LATEST drops frames that arrive while one is still held. Each
                    // frame must be closed before the analyzer receives another.
                    val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                    analysis.setTargetRotation(preview.display.rotation)
                    analysis.setAnalyzer(cameraExecutor) { imageProxy ->
                        val mediaImage = imageProxy.image
                        // A frame without a media image is closed at once; otherwise analysis
                        // would stop receiving frames.
                        if (mediaImage == null) {
                            imageProxy.close()
                        } else {
                            val rotation = imageProxy.imageInfo.rotationDegrees
                            detector.process(InputImage.fromMediaImage(mediaImage, rotation))
                                .addOnSuccessListener(ContextCompat.getMainExecutor(viewContext)) { faces ->
                                    val overlayWidth = if (rotation == 90 || rotation == 270) imageProxy.height else imageProxy.width
                                    val overlayHeight = if (rotation == 90 || rotation == 270) imageProxy.width else imageProxy.height
                                    frame = FaceFrame(faces.map { Rect(it.boundingBox) }, overlayWidth, overlayHeight)
                                }
                                .addOnFailureListener(ContextCompat.getMainExecutor(viewContext)) { frame = null }
                                .addOnCompleteListener { imageProxy.close() }
                        }
                    }
                    // Everything is unbound first, so only these three use cases stay bound to the
                    // front camera.
                    provider.unbindAll()
                    provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, previewUseCase, imageCapture, analysis)
                }, ContextCompat.getMainExecutor(viewContext))
                preview
            }
        )

        frame?.let { face ->
            Canvas(Modifier.fillMaxSize()) {
                // Map image coordinates onto the center-cropped preview, mirrored for the front camera.
                val scale = max(size.width / face.imageWidth, size.height / face.imageHeight)
                val offsetX = (size.width - face.imageWidth * scale) / 2f
                val offsetY = (size.height - face.imageHeight * scale) / 2f
                for (box in face.boxes) {
                    val left = box.left * scale + offsetX
                    val right = box.right * scale + offsetX
                    // Mirroring maps x to width minus x, and it swaps the edges so the width stays
                    // positive. With the numbers above, a box from 100 to 200 scales to 102.5 and
                    // 415, then mirrors to 665 and 977.5.
                    val mirroredLeft = size.width - right
                    val mirroredRight = size.width - left
                    val top = box.top * scale + offsetY
                    val bottom = box.bottom * scale + offsetY
                    drawRoundRect(
                        color = Color.Red,
                        topLeft = Offset(mirroredLeft, top),
                        size = Size(mirroredRight - mirroredLeft, bottom - top),
                        cornerRadius = CornerRadius(24.dp.toPx(), 24.dp.toPx()),
                        style = Stroke(width = 4.dp.toPx())
                    )
                }
            }
        }

        // This is null until the first detection result and after a failure, and both cases show
        // the aim-at-face hint.
        val faceCount = frame?.boxes?.size
        Text(
            if (faceCount == 1) "Wajah terdeteksi" else if (faceCount == null || faceCount == 0) "Arahkan kamera ke wajah" else "Pastikan hanya satu wajah terlihat",
            color = Color.White,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 28.dp)
        )

        Column(Modifier.align(Alignment.BottomCenter).padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Shows progress or the last error from submission above the button.
            message?.let { Text(it, color = Color.White); Spacer(Modifier.height(12.dp)) }
            // Capture is possible only with exactly one face in view and no capture or submission
            // running.
            FilledIconButton(
                enabled = !busy && !shooting && faceCount == 1,
                modifier = Modifier.size(72.dp),
                shape = CircleShape,
                onClick = {
                    shooting = true
                    val file = File.createTempFile("selfie_", ".jpg", context.cacheDir)
                    imageCapture.takePicture(
                        ImageCapture.OutputFileOptions.Builder(file).build(),
                        ContextCompat.getMainExecutor(context),
                        object : ImageCapture.OnImageSavedCallback {
                            // The shooting flag is released before handing over the file. From
                            // then on the parent's busy flag keeps the button disabled until the
                            // submission ends.
                            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) { shooting = false; onCaptured(file) }
                            // A failed capture only clears shooting, so busy stays false and the user
                            // can tap again.
                            override fun onError(exception: ImageCaptureException) { shooting = false }
                        }
                    )
                }
            ) {
                // A spinner replaces the camera icon while the location lookup and upload are
                // running.
                if (busy) CircularProgressIndicator(Modifier.size(28.dp)) else Icon(Icons.Rounded.CameraAlt, null, Modifier.size(32.dp))
            }
        }
    }
}

/**
 * This is called only from the granted branch of AttendanceCapture, after both permissions were
 * checked. A successful task with no location still fails, with a message the caller shows as is.
 */
@SuppressLint("MissingPermission")
private suspend fun getPreciseLocation(context: Context): Location = suspendCancellableCoroutine { continuation ->
    val cancellationTokenSource = CancellationTokenSource()
    LocationServices.getFusedLocationProviderClient(context)
        .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.token)
        .addOnSuccessListener { location ->
            if (location != null) continuation.resume(location)
            else continuation.resumeWithException(IllegalStateException("GPS belum mendapatkan lokasi."))
        }
        .addOnFailureListener { continuation.resumeWithException(it) }
    // Cancelling the coroutine, for example when the screen leaves, also cancels the pending
    // location request through its token.
    continuation.invokeOnCancellation { cancellationTokenSource.cancel() }
}
