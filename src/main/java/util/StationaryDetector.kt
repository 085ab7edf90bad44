/*
 * Tells a moving device from a parked one and gives the post interval for each: 1 s while
 * moving, 5 minutes once no movement was recorded for two minutes.
 */
package util

import android.location.Location

class StationaryDetector {
    private var anchor: Location? = null
    private var movementAt = 0L

    /**
     * Returns true when this fix recorded movement: it lies more than MOVE_DISTANCE_METERS from the
     * anchor, or it reports a speed above MOVE_SPEED_MPS. Movement moves the anchor to the fix.
     * The first fix only sets the anchor, so a device starts out as stationary.
     */
    fun update(location: Location, now: Long): Boolean {
        val current = anchor
        if (current == null) {
            anchor = Location(location)
            return false
        }
        val moved = current.distanceTo(location) > MOVE_DISTANCE_METERS ||
            (location.hasSpeed() && location.speed > MOVE_SPEED_MPS)
        if (!moved) return false
        anchor = Location(location)
        movementAt = now
        return true
    }

    fun lastMovementAt(): Long = movementAt

    /**
     * Primes the detector from the cached fix after a restart, so a device that was parked before
     * stays on the 5-minute interval.
     */
    fun restore(location: Location, movementAt: Long) {
        anchor = Location(location)
        this.movementAt = movementAt
    }

    /**
     * Movement at T counts until T+120 s: at T+119 s the device is moving, at T+121 s it is not.
     */
    fun isMoving(now: Long): Boolean = movementAt > 0L && now - movementAt < STATIONARY_AFTER_MS

    fun intervalMillis(now: Long): Long = if (isMoving(now)) MOVING_INTERVAL_MS else STATIONARY_INTERVAL_MS

    companion object {
        private const val MOVE_DISTANCE_METERS = 15f
        private const val MOVE_SPEED_MPS = 1f
        private const val STATIONARY_AFTER_MS = 120_000L
        private const val MOVING_INTERVAL_MS = 1_000L
        private const val STATIONARY_INTERVAL_MS = 300_000L
    }
}
