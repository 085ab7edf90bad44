/*
 * Remembers which offline-queue rows went out in each insert_batch, so an ack_batch deletes
 * exactly those rows. Called from OkHttp threads, the executor and the main thread, so every
 * member is synchronized.
 */
package util

class BatchAckTracker {
    private class Batch(val rowIds: List<Long>, val sentAt: Long)

    private val batches = LinkedHashMap<String, Batch>()
    private var counter = 0L

    @Synchronized
    fun nextBatchId(): String = "b${System.currentTimeMillis()}-${++counter}"

    @Synchronized
    fun track(batchId: String, rowIds: List<Long>) {
        batches[batchId] = Batch(rowIds.toList(), System.currentTimeMillis())
    }

    /**
     * Returns the rows of that batch and forgets it; an unknown or null id returns an empty list.
     */
    @Synchronized
    fun acknowledge(batchId: String?): List<Long> = batchId?.let { batches.remove(it) }?.rowIds ?: emptyList()

    /**
     * Forgets the batch without returning its rows: they stay queued and go again in a later
     * flush.
     */
    @Synchronized
    fun markFailed(batchId: String?) {
        batchId?.let { batches.remove(it) }
    }

    /**
     * Forgets batches sent more than millis ago, so rows whose ack never came are sent again.
     */
    @Synchronized
    fun expireOlderThan(millis: Long) {
        val cutoff = System.currentTimeMillis() - millis
        batches.values.removeAll { it.sentAt < cutoff }
    }

    @Synchronized
    fun pendingBatchCount(): Int = batches.size

    @Synchronized
    fun inFlightIds(): Set<Long> = batches.values.flatMapTo(HashSet()) { it.rowIds }

    @Synchronized
    fun reset() = batches.clear()
}
