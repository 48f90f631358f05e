/*
 * Checks MainActivity's screen with the service running. It covers the first and last texts at
 * start, switching tabs from the bottom bar and from header buttons with back returning home, and
 * the WebView that the website tab loads. The service is created before the activity in field
 * order and destroyed after each test.
 */
package hu.eldetra.radiocontrol

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val service = startPlaybackService()
    private val activity = Robolectric.setupActivity(MainActivity::class.java)

    @After
    fun stopService() {
        service.destroy()
    }

    @Test
    fun startShowsHome() {
        val texts = activity.texts()
        assertEquals(listOf("PÉLDA FM", "A régitől az újig 🦆"), texts.take(2))
        assertEquals(listOf("Főoldal", "Rádió", "Előzmények"), texts.takeLast(3))
    }

    @Test
    fun tabsSwitchAndBackReturnsHome() {
        // The radio tab starts with its header; the website tab has no texts above the bar.
        val firstText = mapOf(
            "Rádió" to "ÉLŐ RÁDIÓ",
            "🎙️  ÉLŐ RÁDIÓ" to "ÉLŐ RÁDIÓ",
            "Előzmények" to "Főoldal",
            "🌐  ELŐZMÉNYEK" to "Főoldal",
        )
        // mapOf keeps insertion order. Each tab is reached once by its bar label and once by its
        // button, and every tap starts from home.
        for ((button, shown) in firstText) {
            activity.tap(button)
            idle()
            // The tapped text is the assertion message, so a failure names it.
            assertEquals(button, shown, activity.texts().first())
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
            assertEquals(button, "PÉLDA FM", activity.texts().first())
        }
        // On home the screen leaves back to the system, which closes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        // No idle is needed here; the back press alone marks the activity as finishing.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun websiteTabLoadsPage() {
        activity.tap("Előzmények")
        idle()
        // Searches the whole window for WebViews and expects exactly one.
        val webView = activity.window.decorView.webViews().single()
        assertEquals("https://website.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
    }

    /**
     * Depth-first: a WebView is returned alone, without searching inside it.
     */
    private fun View.webViews(): List<WebView> =
        if (this is WebView) listOf(this) else (this as? ViewGroup)?.children.orEmpty().flatMap { it.webViews() }.toList()
}
