package app.view.tags

import com.quadatec.futurehistory.taunusstein.R

/** The view tag keys under which the disposables and the visibility flag are stored. */
internal object ViewTagIds {
	val disposableList = R.id.view_tag_disposable_list
	val visibilityFlag = R.id.view_tag_visibility_flag
}
