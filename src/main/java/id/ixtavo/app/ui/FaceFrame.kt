/*
 * Pairs face rectangles with the width and height of their image.
 */
package id.ixtavo.app.ui

import android.graphics.Rect

internal data class FaceFrame(val boxes: List<Rect>, val imageWidth: Int, val imageHeight: Int)
