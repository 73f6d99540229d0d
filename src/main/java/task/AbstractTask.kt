package task

/** A piece of work that can be brought back to its first state and run again. */
abstract class AbstractTask {
    /** Brings the task back to its state before it first ran. */
    open fun reset() {}

    /** Lets go of what the task holds when it is collected. */
    open fun finalize() {}
}
