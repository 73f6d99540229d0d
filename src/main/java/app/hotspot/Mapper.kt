package app.hotspot

/**
 * Maps objects
 */
public interface Mapper<I, O> {
    fun map(input: I): O
}
