/*
 * One-dimensional Kalman filter over ground speed in m/s, fed once per payload. The measurement
 * is the fix's own speed when it has one, else the distance over time since the previous fix.
 */
package util

import android.location.Location

class SpeedKalmanFilter(
    private val processNoise: Float = 0.5f,
    private val measurementNoise: Float = 4f,
) {
    private var estimate = 0f
    private var errorCovariance = 0f
    private var initialized = false
    private var previous: Location? = null

    /**
     * Returns the new speed estimate, never negative. The first measurement is taken as it is;
     * later ones are blended with gain P/(P+R). Worked numbers: estimate 10, P 4, a measurement of
     * 0 gives P = 4.5, gain 4.5/8.5 = 0.53 and an estimate of 4.7. A fix with no speed and no
     * usable previous fix keeps the estimate unchanged.
     */
    fun filter(location: Location): Float {
        val measured = measuredSpeed(location)
        previous = Location(location)
        if (measured == null) return estimate
        if (!initialized) {
            estimate = measured
            errorCovariance = measurementNoise
            initialized = true
        } else {
            errorCovariance += processNoise
            val gain = errorCovariance / (errorCovariance + measurementNoise)
            estimate += gain * (measured - estimate)
            errorCovariance *= 1f - gain
        }
        estimate = estimate.coerceAtLeast(0f)
        return estimate
    }

    // Kecepatan dari GPS kalau ada; kalau tidak, jarak dibagi selang waktu dari fix sebelumnya.
    private fun measuredSpeed(location: Location): Float? {
        if (location.hasSpeed() && !location.speed.isNaN()) return location.speed
        val prev = previous ?: return null
        val dtSec = (location.time - prev.time) / 1000f
        if (dtSec <= 0f) return null
        return prev.distanceTo(location) / dtSec
    }
}
