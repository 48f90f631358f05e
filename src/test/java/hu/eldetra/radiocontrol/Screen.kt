package hu.eldetra.radiocontrol

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** The semantics nodes of a started activity's Compose screen, which texts() and tap() read. */
private fun Activity.nodes(): List<SemanticsNode> {
    val composeView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
    val root = (composeView.getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode
    return generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
        .flatten().toList()
}

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** Every text on the screen, in layout order. */
fun Activity.texts(): List<String> = nodes().flatMap { it.texts() }

/** Runs the click action of the node that shows [text]; the screen shows its effect after idle(). */
fun Activity.tap(text: String) {
    nodes().first { text in it.texts() }.config[SemanticsActions.OnClick].action!!.invoke()
}

/** Runs the main thread for [millis] of clock time. */
fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Does the host's part that Robolectric leaves out: creates RadioPlaybackService and hands its
 * binder to the bind call that a MediaController makes.
 */
fun startPlaybackService(): ServiceController<RadioPlaybackService> {
    val service = Robolectric.buildService(RadioPlaybackService::class.java).create()
    val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    val application = RuntimeEnvironment.getApplication()
    shadowOf(application).setComponentNameAndServiceForBindService(
        ComponentName(application, RadioPlaybackService::class.java), binder,
    )
    return service
}
