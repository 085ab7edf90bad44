/*
 * Payloads sent one by one over the socket and not yet acknowledged, oldest first. Called from
 * OkHttp threads and the send executor, so every member is synchronized.
 */
package util

class UnackedPayloadTracker {
    private class Pending(val payload: String, val sentAt: Long)

    private val pending = ArrayList<Pending>()

    @Synchronized
    fun add(payload: String) {
        pending.add(Pending(payload, System.currentTimeMillis()))
    }

    @Synchronized
    fun clear() = pending.clear()

    /**
     * Returns every payload in the order it was sent and empties the tracker.
     */
    @Synchronized
    fun drainAll(): List<String> = pending.map { it.payload }.also { pending.clear() }

    /**
     * Age of the oldest pending payload; 0 when nothing is pending.
     */
    @Synchronized
    fun oldestPendingAgeMillis(): Long =
        pending.firstOrNull()?.let { System.currentTimeMillis() - it.sentAt } ?: 0L
}
