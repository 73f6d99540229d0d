package app.image

import com.bumptech.glide.load.Key
import java.nio.ByteBuffer
import java.security.MessageDigest

/** Glide's cache key of a sight image: a new rank of the sight loads the image anew. */
class ImageCacheKey(private val rank: Int) : Key {
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(rank).array())
    }

    override fun equals(other: Any?) = other is ImageCacheKey && other.rank == rank

    override fun hashCode() = rank
}
