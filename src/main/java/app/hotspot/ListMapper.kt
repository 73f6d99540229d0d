/*
 * Marks a Mapper whose output is a list, adding no members.
 */
package app.hotspot

public interface ListMapper<I, O> : Mapper<I, O>
