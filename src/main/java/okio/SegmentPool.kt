package okio

import java.util.concurrent.atomic.AtomicReference

internal object SegmentPool {

    private val MAX_SIZE = 64 * 1024 // 64 KiB.

    // Marks a bucket that another thread is currently taking from.
    private val NO_SEGMENT = Segment(ByteArray(0), 0, 0, false, false)

    /**
     * Rounds twice the CPU count minus one down to a power of two, for example 4 CPUs give 7 and
     * then 4, so that bucketCount - 1 is a bit mask.
     */
    private val bucketCount = Integer.highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1)

    // An array of atomic references to segment objects.
    // The indexation of threads is done by the current thread id.
    private val buckets = Array(bucketCount, { i -> AtomicReference<Segment>() })

    /**
     * The masked thread id picks the bucket, so threads whose ids share low bits also share a
     * bucket.
     */
    private fun bucketForThread(): AtomicReference<Segment> =
            buckets[(Thread.currentThread().id and bucketCount - 1L).toInt()]

    @JvmStatic
    fun take(): Segment {
        val atomicSegment = bucketForThread()

        // Swapping in NO_SEGMENT acts as a lock, so every branch that took it must store a real
        // value back.
        val first = atomicSegment.getAndSet(NO_SEGMENT)
        when {
            first === NO_SEGMENT -> // Another thread holds the bucket. Allocate one.
                return Segment()
            first == null -> { // We got a null segment. The bucket was empty.
                // Release the lock; the bucket stays empty.
                atomicSegment.set(null)
                return Segment() // Allocate a new segment.
            }
            else -> { // We got a non-null segment.
                atomicSegment.set(first.next) // Take the first segment.
                first.next = null
                first.limit = 0
                return first
            }
        }
    }

    @JvmStatic
    fun recycle(segment: Segment) {
        require(segment.next == null && segment.prev == null)
        if (segment.shared) return // This segment cannot be recycled.

        val bucket = bucketForThread()
        val first = bucket.get()
        if (first === NO_SEGMENT) return // Another thread holds the bucket.

        // The head's limit holds the total bytes pooled in this bucket, and 0 means the bucket is
        // empty.
        val firstLimit = first?.limit ?: 0
        if (firstLimit >= MAX_SIZE) return // We are already too full.

        segment.next = first // Link the bucket and the new segment.
        segment.pos = 0
        segment.limit = firstLimit + Segment.SIZE

        // If another thread changed the bucket meanwhile, the segment is dropped rather than
        // retried.
        if (!bucket.compareAndSet(first, segment)) { // We failed to swap the new segment in.
            segment.next = null
        }
    }
}
