/*
 * Holds a drawing as an ordered list of strokes.
 */
package dev.talritec.nudgehog

data class Doodle(val strokes: List<Stroke>)
