/*
 * Checks what the screen shows as the controller's connection to RadioPlaybackService hangs, is
 * refused or succeeds. The first two tests replace the binder registration that
 * startPlaybackService made, before setting up the activity. The playing test checks the media
 * item that a tap sets on the session's player, then waits for that player to fail.
 */
package hu.eldetra.radiocontrol

import android.content.ComponentName
import android.os.Binder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own created service and
     * binder registration.
     */
    private val service = startPlaybackService()

    @After
    fun stopService() {
        service.destroy()
    }

    @Test
    fun tapBeforeConnectShowsNotReady() {
        // A binder that takes the connect call and never answers it, so the controller stays null.
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, RadioPlaybackService::class.java), Binder(),
        )
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.tap("▶  INDÍTÁS")
        idle()
        assertTrue("A lejátszó még nem áll készen." in activity.texts())
    }

    @Test
    fun refusedConnectionShowsError() {
        val application = RuntimeEnvironment.getApplication()
        // Binding now fails, so the controller's connection is rejected rather than left waiting.
        shadowOf(application).declareComponentUnbindable(ComponentName(application, RadioPlaybackService::class.java))
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        idle()
        assertTrue("Session rejected the connection request." in activity.texts())
    }

    @Test
    fun firstTapPlaysStreamAndStatusFollowsPlayer() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        idle()
        // The connected player is idle and reports no change, so the status comes from its state.
        assertEquals(listOf("A régitől az újig", "Lejátszás leállítva"), activity.texts().subList(5, 7))
        activity.tap("▶  INDÍTÁS")
        idle()
        // The service holds a single session, and its player is the one the tap drove.
        val player = service.get().sessions.single().player
        assertEquals("https://stream.example/radio.mp3", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals("Példa FM", player.mediaMetadata.title)
        assertEquals("Élő adás", player.mediaMetadata.artist)
        assertTrue(player.playWhenReady)
        assertEquals(listOf("Kapcsolódás az adáshoz…", "Kapcsolódás / pufferelés…"), activity.texts().subList(5, 7))

        // The stream host can't be reached here, so the player fails after its retries.
        repeat(500) {
            // This runs at most 500 rounds. Each round sleeps 20 ms of real time and runs 200 ms
            // of looper time until playerError is set; after that, the remaining rounds do
            // nothing.
            if (player.playerError == null) {
                Thread.sleep(20)
                idle(200)
            }
        }
        // Lets the error reach the screen before its texts are read.
        idle()
        assertEquals(
            listOf("Példa FM", "Lejátszási hiba: ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"),
            activity.texts().subList(5, 7),
        )
    }
}
