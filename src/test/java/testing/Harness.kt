package testing

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.sight.AppSettings
import app.sight.SightsManager
import app.tour.repository.TourRepository
import billing.BillingManager
import billing.BillingSkuCache
import com.quadatec.futurehistory.FutureHistoryApplication
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ComponentController
import org.robolectric.android.controller.ServiceController
import stubs.billing.ShadowBillingClient
import stubserver.StubServer
import java.io.File

/** The stub API server for the run, and the settings that point the app at it. */
object Backend {
    private var server: StubServer? = null

    /** Each Robolectric sandbox has its own server; the properties point at the caller's. */
    fun start(): StubServer = (server ?: StubServer.start(0).also { server = it }).also {
        System.setProperty("api.base.url", it.baseUrl())
        System.setProperty("directions.url", it.directionsUrl())
    }

    fun stop() {
        server?.stop()
        server = null
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Robolectric gives each test a new Application but keeps static fields: the app's singletons
 * (tour repository, sights manager, taxonomy, billing) would still hold the previous test's
 * application and data. Drops them and sets the sights manager up for this test's application.
 */
fun resetSingletons() {
    for ((type, field) in listOf(TourRepository::class.java to "INSTANCE", SightsManager::class.java to "instance",
            AppSettings::class.java to "instance", BillingManager::class.java to "instance")) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    BillingSkuCache.ownedSkusState.value = null
    BillingSkuCache.skuDetailsState.value = null
    ShadowBillingClient.reset()
    val application = app as FutureHistoryApplication
    application.sightsManager = SightsManager.getInstance().also { it.init(application.settings, application.api) }
}

/** Runs the main looper (and lets background work such as HTTP calls finish) until [done]. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** Idles the main looper for a while of real time, for work that ends in no visible state. */
fun settle(ms: Long = 500) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The next activity the app asked to start, or null. */
fun nextStartedIntent(): Intent? = shadowOf(app).nextStartedActivity

/** Creates and resumes the activity an intent names, as the system would. */
fun launch(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The texts the screen shows, in layout order. */
fun visibleTexts(activity: Activity): List<String> {
    val texts = ArrayList<String>()
    fun walk(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return texts
}

/** Saves a picture of the activity's window under target/screenshots/. */
fun screenshot(activity: Activity, name: String): File {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    return File("target/screenshots/$name.png").apply {
        parentFile!!.mkdirs()
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * The activities and services a test opens, destroyed after it: their coroutines and observers
 * would otherwise run on in the next test (static flows, the shared main looper).
 */
class Screens : ExternalResource() {
    private val opened = ArrayList<ComponentController<*, *>>()

    fun controller(intent: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { opened += it }
    }

    fun open(intent: Intent): Activity = controller(intent).get()

    fun <T : Service> start(type: Class<T>, intent: Intent): ServiceController<T> =
        Robolectric.buildService(type, intent).create().startCommand(0, 1).also { opened += it }

    override fun after() = opened.asReversed().forEach { if (it is ActivityController<*>) it.close() else it.destroy() }
}
