/*
 * A no-argument location check, invoked like a function, that returns a Boolean.
 */
package app.connectivity

interface LocationCheck {
    operator fun invoke(): Boolean
}
