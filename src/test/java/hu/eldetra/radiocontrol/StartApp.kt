package hu.eldetra.radiocontrol

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start example: Robolectric hosts MainActivity, and this prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val service = startPlaybackService()
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        idle()
        activity.texts().forEach(::println)
        service.destroy()
    }
}
