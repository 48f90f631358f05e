/*
 * Builds a Compose screen with three bottom-navigation tabs: a home view and a radio view that
 * each show the same player card, and a page that hosts a web view. The screen connects a
 * MediaController to RadioPlaybackService asynchronously. A Player.Listener then copies the
 * player's playing flag, buffering flag, status text and title into Compose state, so both cards
 * always render identical values. The card's button calls a local toggle that pauses playback, or
 * on the first start loads the stream item and prepares it before playing. Releasing the
 * controller and removing the listener are tied to DisposableEffect, so both follow this
 * composable's lifetime.
 */
package hu.eldetra.radiocontrol

import android.content.ComponentName
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

/**
 * The website tab loads this page, and togglePlayback uses the stream address as the media item
 * URI.
 */
private const val PUBLIC_WEBSITE_URL = "https://website.example/"
private const val PUBLIC_STREAM_URL = "https://stream.example/radio.mp3"

/**
 * These three colors are public top-level values, so other files in the module can use them; the
 * two below are private to this screen.
 */
val PublicBackground = Color(0xFF101114)
val PublicPanel = Color(0xFF1B1D22)
val PublicYellow = Color(0xFFFFC857)
private val PublicGreen = Color(0xFF69D69A)
private val PublicMuted = Color(0xFFAAAEB8)

@Composable
fun PublicRadioScreen() {
    val context = LocalContext.current
    // This one value chooses which branch of the content is shown, which bottom bar item is
    // selected, and whether BackHandler is active.
    var tab by remember { mutableStateOf(PublicTab.HOME) }

    // Player state lives at the top so the home tab and the radio tab
    // both reflect the same playback state.
    var controller by remember { mutableStateOf<MediaController?>(null) }
    // Only a failed controller connection sets this; while it is non-null the card shows it in red
    // instead of playerStatus.
    var controllerError by remember { mutableStateOf<String?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    var isBuffering by remember { mutableStateOf(false) }
    // This text is shown until the connection or a player callback replaces it.
    var playerStatus by remember { mutableStateOf("A lejátszó csatlakoztatása…") }
    var trackTitle by remember { mutableStateOf("") }

    // Keyed on context, so the future is built once and reused across recompositions; it is
    // rebuilt only if the context instance changes.
    val controllerFuture = remember(context) {
        MediaController.Builder(
            context,
            SessionToken(context, ComponentName(context, RadioPlaybackService::class.java)),
        ).buildAsync()
    }

    // The callback runs on the main executor, so the state writes happen on the main thread. get()
    // does not block, because the future has already completed when the listener fires.
    DisposableEffect(controllerFuture) {
        controllerFuture.addListener({
            try {
                controller = controllerFuture.get()
                controllerError = null
            } catch (exception: Exception) {
                // A failed future throws a wrapper exception, so the message of the underlying
                // cause is preferred, then the wrapper's message, then a fixed text.
                controllerError = exception.cause?.message
                    ?: exception.message
                    ?: "Nem sikerült kapcsolódni a lejátszóhoz."
                playerStatus = "A lejátszó nem érhető el"
            }
        }, ContextCompat.getMainExecutor(context))

        onDispose {
            // releaseFuture handles both a pending and a completed future, so leaving composition
            // never leaks a connected controller.
            MediaController.releaseFuture(controllerFuture)
        }
    }

    // Remembered without keys, so one listener object lives for the whole composable. Because the
    // same instance is passed to both addListener and removeListener, removal works.
    val listener = remember {
        object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
                playerStatus = if (playing) "Élő adás szól" else "Lejátszás szünetel"
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                isBuffering = playbackState == Player.STATE_BUFFERING
                when (playbackState) {
                    Player.STATE_BUFFERING -> playerStatus = "Kapcsolódás / pufferelés…"
                    // STATE_READY alone does not mean sound is playing. The ready text is written
                    // only when the controller is not playing, so a READY event never overwrites
                    // the text set by onIsPlayingChanged.
                    Player.STATE_READY -> if (!(controller?.isPlaying ?: false)) {
                        playerStatus = "Kapcsolódva – indításra kész"
                    }
                    Player.STATE_ENDED -> playerStatus = "A stream véget ért"
                    // The stopped text is written only when the last known isPlaying is false and
                    // the player has no error. An IDLE event that arrives while playing, or right
                    // after onPlayerError, therefore leaves the current status in place.
                    Player.STATE_IDLE -> if (!isPlaying && controller?.playerError == null) {
                        playerStatus = "Lejátszás leállítva"
                    }
                }
            }

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                // A missing title becomes an empty string, which the card treats as blank and
                // replaces with the fallback tagline.
                trackTitle = mediaMetadata.title?.toString().orEmpty()
            }

            /**
             * Both flags are cleared because a failed player neither plays nor buffers; the error
             * code name is appended to the status text.
             */
            override fun onPlayerError(error: PlaybackException) {
                isPlaying = false
                isBuffering = false
                playerStatus = "Lejátszási hiba: ${error.errorCodeName}"
            }
        }
    }

    // This effect reruns when controller changes from null to the connected instance. The listener
    // only reports changes made after it is added, so the lines below copy the controller's
    // current state once, and pass it through the listener so that the status text follows it too.
    DisposableEffect(controller, listener) {
        // Captured in a local so that onDispose removes the listener from the same instance it was
        // added to, even after controller changes.
        val currentController = controller
        if (currentController != null) {
            currentController.addListener(listener)
            isPlaying = currentController.isPlaying
            isBuffering = currentController.playbackState == Player.STATE_BUFFERING
            trackTitle = currentController.mediaMetadata.title?.toString().orEmpty()
            listener.onPlaybackStateChanged(currentController.playbackState)
            if (currentController.isPlaying) listener.onIsPlayingChanged(true)
            currentController.playerError?.let(listener::onPlayerError)
        }

        onDispose {
            currentController?.removeListener(listener)
        }
    }

    // On the radio or website tab, back returns to home. On home the handler is disabled, so the
    // back press is left to the rest of the system.
    BackHandler(enabled = tab != PublicTab.HOME) {
        tab = PublicTab.HOME
    }

    // A local function that reads and writes this composable's state. If the controller has not
    // connected yet, it only sets a status message.
    fun togglePlayback() {
        val player = controller ?: run {
            playerStatus = "A lejátszó még nem áll készen."
            return
        }
        try {
            if (player.isPlaying) {
                player.pause()
            } else {
                // The item is set and prepared only while the playlist is empty. For example, the
                // first tap finds 0 items, so it sets, prepares and plays; the second tap pauses;
                // the third finds 1 item and calls only play.
                if (player.mediaItemCount == 0) {
                    player.setMediaItem(
                        MediaItem.Builder()
                            .setUri(PUBLIC_STREAM_URL)
                            .setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setTitle("Példa FM")
                                    .setArtist("Élő adás")
                                    .build(),
                            )
                            .build(),
                    )
                    player.prepare()
                }
                player.play()
            }
        } catch (exception: Exception) {
            // Failures here go into playerStatus, not controllerError, so they appear in muted
            // color and the button stays enabled.
            playerStatus = exception.message ?: "Nem sikerült elindítani a rádiót."
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = PublicPanel,
                contentColor = Color.White,
            ) {
                // The bar lists the tabs in the order of PublicTab.entries, and tapping an item
                // only changes tab.
                PublicTab.entries.forEach { item ->
                    NavigationBarItem(
                        selected = tab == item,
                        onClick = { tab = item },
                        icon = { Text(item.emoji, fontSize = 18.sp) },
                        label = { Text(item.label, fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = PublicYellow,
                            selectedTextColor = PublicYellow,
                            indicatorColor = Color(0xFF34302A),
                            unselectedIconColor = PublicMuted,
                            unselectedTextColor = PublicMuted,
                        ),
                    )
                }
            }
        },
        containerColor = PublicBackground,
    ) { padding ->
        when (tab) {
            // The scaffold padding is applied before the scroll modifier and the 18 dp padding
            // after it, so the inner spacing scrolls with the content.
            PublicTab.HOME -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "PÉLDA FM",
                        color = PublicYellow,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "A régitől az újig 🦆",
                        color = PublicMuted,
                        fontSize = 14.sp,
                    )
                }

                // Both tabs pass the same state and the same toggle, which keeps the two cards in
                // step.
                PublicPlayerCard(
                    controller = controller,
                    controllerError = controllerError,
                    isPlaying = isPlaying,
                    isBuffering = isBuffering,
                    playerStatus = playerStatus,
                    trackTitle = trackTitle,
                    onPlayPause = ::togglePlayback,
                )

                Button(
                    onClick = { tab = PublicTab.RADIO },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = true,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PublicYellow,
                        contentColor = PublicBackground,
                    ),
                ) { Text("🎙️  ÉLŐ RÁDIÓ", fontWeight = FontWeight.Bold) }

                OutlinedButton(
                    onClick = { tab = PublicTab.WEBSITE },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = true,
                ) { Text("🌐  ELŐZMÉNYEK", fontWeight = FontWeight.Bold) }
            }

            // Same layout as home, with a header and a network hint instead of the navigation
            // buttons.
            PublicTab.RADIO -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "ÉLŐ RÁDIÓ",
                    color = PublicYellow,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )

                PublicPlayerCard(
                    controller = controller,
                    controllerError = controllerError,
                    isPlaying = isPlaying,
                    isBuffering = isBuffering,
                    playerStatus = playerStatus,
                    trackTitle = trackTitle,
                    onPlayPause = ::togglePlayback,
                )

                Text(
                    "Ha a stream nem érhető el, ellenőrizd a hálózati kapcsolatot.",
                    color = PublicMuted,
                    fontSize = 12.sp,
                )
            }

            // The factory runs each time this branch enters composition. Switching to another tab
            // disposes the WebView, so returning to it loads the page again.
            PublicTab.WEBSITE -> AndroidView(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                factory = { webContext ->
                    WebView(webContext).apply {
                        // A plain WebViewClient makes link navigation stay inside this WebView
                        // instead of handing it to another app.
                        webViewClient = WebViewClient()
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        loadUrl(PUBLIC_WEBSITE_URL)
                    }
                },
            )
        }
    }
}

/**
 * The card is stateless: every value it shows comes from the caller, and the click goes back
 * through onPlayPause.
 */
@Composable
private fun PublicPlayerCard(
    controller: MediaController?,
    controllerError: String?,
    isPlaying: Boolean,
    isBuffering: Boolean,
    playerStatus: String,
    trackTitle: String,
    onPlayPause: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = PublicPanel),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("PÉLDA FM", color = PublicYellow, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                when {
                    isBuffering -> "Kapcsolódás az adáshoz…"
                    trackTitle.isNotBlank() -> trackTitle
                    else -> "A régitől az újig"
                },
                color = Color.White,
                fontSize = 17.sp,
            )
            Text(
                controllerError ?: playerStatus,
                color = if (controllerError != null) Color(0xFFFF7777) else PublicMuted,
                fontSize = 12.sp,
            )
            Button(
                onClick = onPlayPause,
                modifier = Modifier.fillMaxWidth(),
                enabled = controller != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isPlaying) PublicGreen else PublicYellow,
                    contentColor = PublicBackground,
                ),
            ) {
                Text(if (isPlaying) "Ⅱ  SZÜNET" else "▶  INDÍTÁS", fontWeight = FontWeight.Bold)
            }
        }
    }
}
