/*
 * Connects two controllers to the service's token and checks that both land on its one session.
 * Then it checks that destroying the service releases the player, drops the session and
 * disconnects both controllers.
 */
package hu.eldetra.radiocontrol

import android.content.ComponentName
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RadioPlaybackServiceTest {
    @Test
    fun controllersGetTheSessionAndDestroyReleasesIt() {
        val service = startPlaybackService()
        val context = RuntimeEnvironment.getApplication()
        val token = SessionToken(context, ComponentName(context, RadioPlaybackService::class.java))
        // buildAsync returns futures; the idle below lets their connections finish before get() is
        // called on them.
        val controllers = List(2) { MediaController.Builder(context, token).buildAsync() }
        idle()
        val session = service.get().sessions.single()
        controllers.forEach { assertEquals(session.token, it.get().connectedToken) }

        service.destroy()
        idle()
        // session.player is typed as Player, so the cast is needed to read isReleased.
        assertTrue((session.player as ExoPlayer).isReleased)
        assertTrue(service.get().sessions.isEmpty())
        controllers.forEach { assertFalse(it.get().isConnected) }
    }
}
