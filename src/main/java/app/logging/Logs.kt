package app.logging

/**
 * Logging entry point for the app.
 *
 * Calls are forwarded by [forest] to every tree in the current tree array.
 */
object Logs {
  /** The root tree that forwards calls to all trees. */
  val forest: Tree = Forest

  /** List of trees. */
  private val trees = ArrayList<Tree>()

  /**
   * Volatile so that readers on any thread see the latest array assigned. Each read returns one
   * array, so a loop over it is unaffected by later reassignment.
   */
  @Volatile
  private var treesArray: Array<Tree> = emptyArray()

  /** Returns the current array of all trees. */
  @JvmStatic
  fun getTrees(): Array<Tree> {
    return treesArray
  }

  /**
   * Always logs at debug level through forest. With no trees, the call does nothing.
   */
  @JvmStatic
  fun log(message: String?, vararg args: Any?) {
    forest.logDebug(message, *args)
  }

  abstract class Tree {

    private val tag = ThreadLocal<String>()

    abstract fun logDebug(message: String?, vararg args: Any?)
    abstract fun logError(message: String?, vararg args: Any?)
  }

  /** A root Tree redirecting calls to all children. */
  object Forest : Tree() {

    override fun logDebug(message: String?, vararg args: Any?) {
      // Iterates the array returned at loop start.
      for (tree in getTrees()) {
        tree.logDebug(message, *args)
      }
    }

    override fun logError(message: String?, vararg args: Any?) {
      for (tree in getTrees()) {
        tree.logError(message, *args)
      }
    }
  }
}
