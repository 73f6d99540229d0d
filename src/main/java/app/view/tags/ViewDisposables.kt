package app.view.tags

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.children

private val disposeTagId = ViewTagIds.disposableList
private val visibilityTagId = ViewTagIds.visibilityFlag

/**
 * Disposes the resources attached to the view and to every view below it.
 */
fun disposeTree(view: View) {
	// allViews includes the view itself, so its own disposables are released too.
	view.allViews.forEach {
		it.getDisposables().dispose()
	}
}

/**
 * Disposes the resources attached to the views of the group.
 */
fun disposeChildren(group: ViewGroup) {
	// Handles only the views returned for the group; nothing is said here about their descendants.
	group.children.forEach {
		it.getDisposables().dispose()
	}
}

/**
 * Creates and stores an empty list on first access, so disposing a view without one leaves an
 * empty list tagged.
 */
private fun View.getDisposables(): DisposableList {
	var disposable = getTag(disposeTagId) as DisposableList?
	if (disposable == null) {
		disposable = DisposableList()
		setTag(disposeTagId, disposable)
	}
	return disposable
}

/**
 * Stores the flag as a tag on the view.
 */
fun setVisibilityFlag(view: View, visible: Boolean) {
	view.setTag(visibilityTagId, visible)
}
