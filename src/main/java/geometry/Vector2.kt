/*
 * Mutable 2D float vector whose setters return the same instance, so calls can be chained and
 * objects reused rather than reallocated.
 */
package geometry

class Vector2(@JvmField var x: Float = 0F, @JvmField var y: Float = 0F) {

    fun set(x: Float, y: Float): Vector2 = this.apply {
        this.x = x
        this.y = y
    }
    fun copyFrom(obj: Vector2): Vector2 = set(obj.x, obj.y)

    /**
     * Equality compares coordinate values, not identity.
     */
    override fun equals(other: Any?): Boolean =
        other is Vector2 && (
                this === other || (
                    x == other.x && y == other.y
                )
        )

    override fun hashCode(): Int = 31 * x.hashCode() + y.hashCode()

    companion object Factory {
        @JvmStatic
        fun create(x: Float, y: Float): Vector2 = Vector2(x, y)
    }
}
