/*
 * Builds a piecewise cubic curve through sample points and evaluates it. The factory turns the
 * points into one slope per point once. Each interpolate call then finds the interval that holds x
 * and blends that interval's two end values and slopes. The slopes are limited so that a curve
 * over rising or falling data never overshoots it.
 */
package com.prisavio.deepmedialgorithms.utils

import kotlin.math.sqrt

/**
 * Monotone cubic (Fritsch-Carlson) spline through strictly increasing x; ends are held outside the
 * data.
 */
class SplineInterpolator private constructor(
    private val mX: DoubleArray, private val mY: DoubleArray, private val mM: DoubleArray) {

    fun interpolate(x: Float): Float = interpolate(x.toDouble()).toFloat()

    fun interpolate(x: Double): Double {
        val n = mX.size
        if (x <= mX[0]) return mY[0]
        if (x >= mX[n - 1]) return mY[n - 1]
        val found = mX.binarySearch(x)
        if (found >= 0) return mY[found]
        // For an absent key, binarySearch returns -p - 1, where p is the first index with mX[p] >
        // x, so i is the left end of the interval: for mX = [0, 1, 2] and x = 1.5 it returns -3,
        // and i = 1.
        val i = -found - 2
        val h = mX[i + 1] - mX[i]
        val t = (x - mX[i]) / h
        // Cubic Hermite form: at t = 0 it gives mY[i] and at t = 1 it gives mY[i + 1], with slopes
        // mM[i] and mM[i + 1] at those ends.
        return (mY[i] * (1 + 2 * t) + h * mM[i] * t) * (1 - t) * (1 - t) +
            (mY[i + 1] * (3 - 2 * t) + h * mM[i + 1] * (t - 1)) * t * t
    }

    companion object {
        fun createMonotoneCubicSpline(x: List<Number>, y: List<Number>): SplineInterpolator {
            val n = x.size
            val xs = DoubleArray(n) { x[it].toDouble() }
            val ys = DoubleArray(n) { y[it].toDouble() }
            // Needs at least two points, because the end slopes below read d[0] and d[n - 2].
            val d = DoubleArray(n - 1) { (ys[it + 1] - ys[it]) / (xs[it + 1] - xs[it]) }
            val m = DoubleArray(n) {
                when (it) {
                    0 -> d[0]
                    n - 1 -> d[n - 2]
                    else -> if (d[it - 1] * d[it] <= 0) 0.0 else (d[it - 1] + d[it]) / 2
                }
            }
            // Runs left to right, so a slope shrunk for interval i is the one interval i + 1 then
            // starts from.
            for (i in 0 until n - 1) {
                if (d[i] == 0.0) {
                    m[i] = 0.0
                    m[i + 1] = 0.0
                } else {
                    val a = m[i] / d[i]
                    val b = m[i + 1] / d[i]
                    val r = sqrt(a * a + b * b)
                    // Rescales the pair onto the circle of radius 3: a = 4 and b = 0 give r = 4,
                    // so the left slope becomes 3 × d[i].
                    if (r > 3) {
                        m[i] = 3 / r * a * d[i]
                        m[i + 1] = 3 / r * b * d[i]
                    }
                }
            }
            return SplineInterpolator(xs, ys, m)
        }
    }
}
