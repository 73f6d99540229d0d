/*
 * A no-argument check that is invoked like a function and returns a Boolean.
 */
package app.connectivity

interface ConnectivityCheck {
    operator fun invoke(): Boolean
}
