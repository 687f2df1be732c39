/*
 * Holds one stroke as an ordered list of 2D points.
 */
package dev.talritec.nudgehog

import android.graphics.PointF

data class Stroke(val points: List<PointF>)
