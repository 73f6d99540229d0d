package app.view.tags

internal class DisposableList {
	private val disposables: ArrayList<Disposable> = ArrayList()

	/**
	 * Disposes the entries, the last one first.
	 */
	fun dispose() {
		// Walks indices downward, so the most recently added entry is disposed first.
		for (index in disposables.lastIndex downTo 0)
			disposables[index].dispose()
	}
}
