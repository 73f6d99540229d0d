package app.drawable

import android.app.Application
import com.bumptech.glide.load.Options
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DrawableDecoderTest {
    @Test
    fun wrapsALoadedDrawableAndSizesItByPixels() {
        val context = RuntimeEnvironment.getApplication()
        val drawable = DrawableLoader.getDrawable(context, android.R.drawable.ic_delete, null)

        val resource = DrawableDecoder().decode(drawable, 0, 0, Options())!!

        assertTrue(DrawableDecoder().handles(drawable, Options()))
        assertEquals(drawable.intrinsicWidth * drawable.intrinsicHeight * 4, resource.size)
    }
}
