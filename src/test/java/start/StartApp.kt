package start

import android.app.Activity
import com.quadatec.futurehistory.start.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testing.Backend
import testing.launch
import testing.nextStartedIntent
import testing.screenshot
import testing.settle
import testing.visibleTexts

/**
 * The README's start command: starts the stub API server, launches the launcher activity under
 * Robolectric, follows the activities the app starts by itself, prints what the screen shows and
 * saves a screenshot of it under target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val server = Backend.start()
        println("stub API server: ${server.baseUrl()}")
        var activity: Activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        while (true) {
            settle(2000)
            val next = nextStartedIntent() ?: break
            println("started: ${next.component?.className}")
            activity = launch(next)
        }
        println("screen: ${activity.javaClass.name}")
        visibleTexts(activity).forEach { println("  $it") }
        println("screenshot: ${screenshot(activity, "start").absolutePath}")
    }
}
