package app.core

/** What a disposal hands back: nothing. */
typealias ExecutionContext = Unit
