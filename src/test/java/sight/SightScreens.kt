package sight

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import app.model.Sight
import app.sight.SightsManager
import com.quadatec.futurehistory.sight.audio.AudioService
import com.quadatec.futurehistory.sight.detail.SightDetailActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testing.app
import testing.idleUntil
import testing.launch

/** Loads sights through the app's sights manager from the stub server. */
fun loadSights(vararg ids: Int): List<Sight> {
    val manager = SightsManager.getInstance()
    var answers = 0
    for (id in ids) manager.loadSightById(id, object : SightsManager.SightLoadCallback {
        override fun onSuccess() { answers++ }
        override fun onError() = error("sight $id")
        override fun onNoNetwork() = error("sight $id")
    })
    idleUntil { answers == ids.size }
    return ids.map { manager.getSightById(it) }
}

/** The audio service the screens bind to (Robolectric binds only to a service the test names). */
fun bindableAudioService(): AudioService = Robolectric.setupService(AudioService::class.java).also {
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), it.onBind(null))
}

/** Opens the sight detail as the main screen does (createSightIntent: the group's sights, start page). */
fun openDetail(sights: List<Sight>) =
    launch(SightDetailActivity.createIntent(app, sights, 0, 0)) as SightDetailActivity

/** The view and all views below it, in layout order. */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())
