// Stand-in for ML Kit's face detection (com.google.mlkit:face-detection), which no registry here
// serves. Only the members that CameraCapture calls; the detector has no model, so every process()
// fails and no face is ever found.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = this
        fun enableTracking() = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}

class FaceDetector internal constructor() : AutoCloseable {
    fun process(image: InputImage): Task<List<Face>> =
        Tasks.forException(UnsupportedOperationException("Deteksi wajah tidak tersedia di sini."))

    override fun close() = Unit
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
