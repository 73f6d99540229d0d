package app.view.tags

/** A resource attached to a view that is released when the view is disposed. */
fun interface Disposable {
	fun dispose()
}
