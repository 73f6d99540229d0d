package app.connectivity

/**
 * Invoked like a function, e.g. check(), returning a Boolean.
 */
interface LocationPermissionCheck {
    operator fun invoke(): Boolean
}
