/*
 * Holds a ByteString whose bytes stay split across several arrays, located through the directory.
 * Text and array conversions first join everything into one flat copy. Digest, hashCode, equality,
 * single-byte reads and writing into a Buffer walk the segments in place instead. Each range walk
 * finds its starting segment by binary search, then takes chunks bounded by the requested end or
 * the segment end, advancing one segment per step.
 */
package okio

import bytestring.Segments
import java.security.MessageDigest

/**
 * A ByteString backed by a ByteArray segment array.
 *
 * Each segment is a simple array and the segment group is described
 * by the directory, an IntArray consisting of segments end positions plus
 * segment start positions. This means that a segment[i] contains the data from
 * `i > 0 ? directory[i-1] : 0` to `directory[i]` and its start offset within
 * the segment is at `directory[i + segments.size]`.
 */
internal class SegmentedByteString(
        @Transient internal val segments: Array<ByteArray>,
        @Transient internal val directory: IntArray
) : ByteString(ByteString.EMPTY.data) {

    override fun utf8(): String = toByteStringCopy().utf8()

    override fun base64(): String = toByteStringCopy().base64()

    /**
     * End positions are cumulative, so the last one is the total length: segments of 3 and 5 bytes
     * give ends 3 and 8, and this returns 8.
     */
    override fun lastSegmentEnd() = directory[segments.size - 1]

    override fun digest(algorithm: String): ByteString {
        val messageDigest = MessageDigest.getInstance(algorithm)
        val segmentCount = segments.size
        var start = 0
        var index = segmentCount

        for (segIndex in 0 until segmentCount) {
            val end = directory[segIndex]
            // Each segment contributes end - start bytes from its own start offset, fed in order
            // so the result matches the digest of the joined bytes.
            messageDigest.update(segments[segIndex], directory[index], end - start)
            start = end
            index++
        }
        return ByteString(messageDigest.digest())
    }

    override fun toAsciiLowercase(): ByteString = toByteStringCopy().toAsciiLowercase()

    override fun toByteArray(): ByteArray = joinSegments()

    override fun internalGet(pos: Int): Byte {
        // pos is checked against the total length with a count of 1 before any segment lookup.
        checkOffsetAndCount(directory[segments.size - 1].toLong(), pos.toLong(), 1L)
        val segIndex = Segments.binarySearch(this, pos)
        val segmentOffset = if (segIndex == 0) 0 else directory[segIndex - 1]
        val segmentPos = directory[segments.size + segIndex]
        // With ends 3 and 8 and start offsets 0 and 0, pos 5 falls in segment 1, and 5 - 3 + 0
        // gives index 2 of that array.
        val idx = pos - segmentOffset + segmentPos
        return segments[segIndex][idx]
    }

    override fun internalArray(): ByteArray = joinSegments()

    override fun rangeEquals(offset: Int, other: ByteString, otherOffset: Int, byteCount: Int): Boolean {
        // Only this side's range is checked here; bounds on other are left to its own rangeEquals.
        if (offset < 0 || offset > size - byteCount) return false

        val cnt = byteCount + offset
        var otherDataOffset = otherOffset

        var start = offset
        var segIndex = Segments.binarySearch(this, offset)

        while (start < cnt) {
            val segmentOffset = if (segIndex == 0) 0 else directory[segIndex - 1]
            val segmentSize = directory[segIndex] - segmentOffset
            // A chunk stops at whichever comes first, the end of the compared range or the end of
            // the current segment. With ends 3 and 8, offset 2 and byteCount 4 give 1 byte from
            // segment 0, then 3 from segment 1.
            val chunkEnd = Math.min(cnt, segmentSize + segmentOffset)
            val chunkLen = chunkEnd - start
            val srcOffset = directory[segments.size + segIndex]
            if (!other.rangeEquals(otherDataOffset, segments[segIndex], srcOffset + (start - segmentOffset), chunkLen)) {
                return false
            }
            otherDataOffset += chunkLen
            start += chunkLen
            segIndex++
        }
        return true
    }

    override fun rangeEquals(thisOffset: Int, other: ByteArray, otherOffset: Int, byteCount: Int): Boolean {
        // Unlike the ByteString overload, both ranges are validated before any comparison.
        if (thisOffset < 0
                || thisOffset > size - byteCount
                || otherOffset < 0
                || otherOffset > other.size - byteCount) {
            return false
        }
        val cnt = byteCount + thisOffset
        var otherDataOffset = otherOffset
        var start = thisOffset
        var segIndex = Segments.binarySearch(this, thisOffset)
        while (start < cnt) {
            val segmentOffset = if (segIndex == 0) 0 else directory[segIndex - 1]
            val segmentSize = directory[segIndex] - segmentOffset
            val chunkEnd = Math.min(cnt, segmentSize + segmentOffset)
            val chunkLen = chunkEnd - start
            val srcOffset = directory[segments.size + segIndex]
            if (!arrayRangeEquals(segments[segIndex],
                    srcOffset + (start - segmentOffset), other, otherDataOffset, chunkLen)) {
                return false
            }
            otherDataOffset += chunkLen
            start += chunkLen
            segIndex++
        }
        return true
    }

    override fun equals(other: Any?): Boolean {
        // Equality depends only on content, so a flat or differently segmented ByteString with the
        // same bytes compares equal.
        return other === this ||
                other is ByteString && other.size == size &&
                rangeEquals(0, other, 0, size)
    }

    override fun hashCode(): Int {
        // A cached 0 means not yet computed, so a hash whose real value is 0 is recomputed on
        // every call.
        val hc = hashCode
        if (hc != 0) return hc

        var result = 1
        val segmentCount = segments.size
        var start = 0
        var index = segmentCount

        for (segIndex in 0 until segmentCount) {
            val end = directory[segIndex]
            val firstIndex = directory[index]
            val segment = segments[segIndex]
            val length = end - start
            val limit = firstIndex + length
            for (i in firstIndex until limit) {
                // This is the 31-based polynomial starting from 1 over all bytes in order, the
                // same value Arrays.hashCode gives for the joined array.
                result = result * 31 + segment[i]
            }
            start = end
            index++
        }

        return result.apply { hashCode = this }
    }

    override fun toString(): String = toByteStringCopy().toString()

    private fun toByteStringCopy(): ByteString = ByteString(joinSegments())

    private fun joinSegments(): ByteArray {
        val array = ByteArray(size)
        var pos = 0
        var start = 0
        // index starts at segments.size to read start offsets from the second half of directory,
        // and it advances in step with i.
        var index = segments.size
        for (i in 0 until index) {
            val end = directory[i]
            val segPos = directory[index]
            index++
            val length = end - start
            val src = segments[i]
            System.arraycopy(src, segPos, array, pos, length)
            pos += length
            start = end
        }
        return array
    }

    override fun write(buffer: Buffer, offset: Int, byteCount: Int) {
        val endIndex = offset + byteCount
        var start = offset
        var segIndex = Segments.binarySearch(this, offset)
        while (start < endIndex) {
            val segmentOffset = if (segIndex == 0) 0 else directory[segIndex - 1]
            val segmentSize = directory[segIndex] - segmentOffset
            val chunkEnd = minOf(endIndex, segmentSize + segmentOffset)
            val chunkLen = chunkEnd - start
            val srcStart = directory[segments.size + segIndex]
            val pos = srcStart + start - segmentOffset

            // Bytes are not copied: each chunk becomes a Segment over the existing array, marked
            // shared. SegmentPool.recycle returns early for shared segments, so these arrays never
            // enter the pool.
            val segment = Segment(segments[segIndex], pos, pos + chunkLen, true, false)
            if (buffer.head == null) {
                // An empty buffer gets this segment as head, linked to itself both ways as a
                // one-element circular list. Otherwise the segment is pushed after the tail,
                // head.prev.
                with(segment) {
                    prev = segment
                    next = prev
                }
                buffer.head = segment
            } else {
                buffer.head!!.prev!!.push(segment)
            }
            start += chunkLen
            segIndex++
        }
        buffer.size += byteCount
    }
}
