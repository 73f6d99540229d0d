/*
 * Immutable pairing of an index with a value, where equality and hashing use both fields.
 */
package collections

class IndexedValue<out T>(val index: Int, val value: T) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IndexedValue<*>) return false

        if (index != other.index) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = index.hashCode()
        // A null value hashes as 0; for example, index 2 with a null value gives 31 * 2 = 62.
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "IndexedValue(index=$index, value=$value)"
}
