/*
 * Plays a single media item or a list of them with Media3 ExoPlayer, taking stream parameters and
 * a JSON payload from the launching intent and sending "switch", "progress" and "closed" events as
 * JSON strings through MainActivity.sendEvent. A main-looper Handler drives the periodic work: the
 * ticker every 5 s reports progress, resets retry counters and sends a hub heartbeat; the watchdog
 * every 3 s looks for frozen live video; statsTick refreshes the diagnostic overlay every second.
 * Player.Listener callbacks pick the recovery path for each failure: reconnect, live switch
 * between .ts and .m3u8, server-side HLS conversion, software video decoders or FFmpeg audio.
 * Every path that recreates the player first updates allItems, curStart and curOffset and then
 * calls rebuild(), which releases the old ExoPlayer and builds a new one through startPlayer.
 * dispatchKeyEvent maps remote keys to channel zapping, the channel panel and accumulated step
 * seeks, and touch gestures go through a GestureDetector.
 */
package be.pellatia.iptv

import android.app.Activity
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.ClipData
import android.content.ClipboardManager
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Rational
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/** Lecteur Media3/ExoPlayer avec playlist (un item par épisode de série) :
 *  défilement automatique, progression renvoyée via MainActivity. */
@OptIn(UnstableApi::class)
class PlayerActivity : Activity() {
    private lateinit var view: PlayerView
    private lateinit var banner: TextView
    private lateinit var message: TextView
    private lateinit var tools: View
    private lateinit var prefs: SharedPreferences
    private lateinit var back: View
    private lateinit var btnSubs: ImageView
    private lateinit var stats: TextView
    /**
     * Whether the diagnostic overlay is on; statsTick stops rescheduling itself as soon as this
     * turns false, and the PiP handler reads it to restore the overlay.
     */
    private var statsOn = false
    /**
     * Filled by the analytics listener when a decoder starts; it stays empty until then, and
     * buildStats skips the decoder line while it is empty.
     */
    private var videoDecoder = ""
    private var audioDecoder = ""
    /**
     * Captures decoder names for the overlay; startPlayer attaches it to each new player and
     * rebuild detaches it, so the names last across rebuilds until a new decoder overwrites them.
     */
    private val analytics = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long
        ) {
            videoDecoder = decoderName
        }

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long
        ) {
            audioDecoder = decoderName
        }
    }

    /**
     * Indexed by formatIdx in the same order as formatNames; cycleFormat wraps around this array
     * and stores the index under "format".
     */
    private val formats = intArrayOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        AspectRatioFrameLayout.RESIZE_MODE_FILL
    )
    private val formatNames = arrayOf("Ajusté", "Zoom (recadré)", "Étiré")
    /**
     * Clamped when read from preferences, so a stored value outside 0..2 still maps to a valid
     * mode.
     */
    private var formatIdx = 0
    private var isTv = false

    /**
     * Null between release and recreation inside rebuild and after onDestroy; callbacks and
     * runnables check for null before using it.
     */
    private var player: ExoPlayer? = null
    /**
     * All deferred work (ticker, watchdog, statsTick, applySeek, retry delays, hide timers) is
     * posted here, so removeCallbacksAndMessages(null) in onDestroy cancels it all.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Payload "kind": "live" and "catchup" change the URL shape, buffer sizes, retry policy and
     * whether progress is reported; any other value is treated as on-demand.
     */
    private var kind = "movie"
    private var userAgent = "Mozilla/5.0"
    /**
     * Server root shared by stream URLs, the HLS conversion endpoints and the hub activity
     * endpoint.
     */
    private var base = ""
    private var user = ""
    private var pass = ""
    /**
     * Sent as a Cookie header only in connect mode; the classic mode puts user and pass in the URL
     * path instead.
     */
    private var hubCookie = ""
    private var connectMode = false
    /**
     * Playlist handed to setMediaItems on every start. It is replaced by a new list rather than
     * edited in place whenever one entry's URI changes, and the channel panel adapter reads it
     * directly.
     */
    private var allItems: List<MediaItem> = emptyList()
    /**
     * Start index for the next startPlayer call; recovery paths set it to the current index before
     * calling rebuild.
     */
    private var curStart = 0
    /**
     * Start position in ms for the next startPlayer; C.TIME_UNSET lets the player choose its
     * default position (live edge or start of the item).
     */
    private var curOffset = C.TIME_UNSET
    /**
     * Last progress snapshot in seconds, kept so onMediaItemTransition can still report the item
     * being left after the player has already moved to the next one.
     */
    private var lastId = ""
    private var lastPos = 0L
    private var lastDur = 0L
    /**
     * One counter shared by the live and on-demand retry paths; the ticker clears it after about
     * 20 s of steady playback and a media change also clears it.
     */
    private var retries = 0
    /**
     * Consecutive ticker passes (5 s apart) during which the player was playing; any pass while
     * not playing resets it.
     */
    private var okTicks = 0
    private var serverHls: Boolean = false         // conversion HLS serveur active
    private var serverOffsetSec: Long = 0          // décalage réel quand la playlist serveur repart de 0
    private var expectedDurSec: Long = 0           // durée attendue du média de départ (payload)
    /**
     * Token of the server conversion session; it is stopped when the media changes and in
     * onDestroy.
     */
    private var hlsSession: String? = null
    /**
     * True while the conversion start request is in flight; it blocks a second fallback and makes
     * onTracksChanged ignore track updates.
     */
    private var converting = false
    /**
     * Index and original item of a media swapped to a server playlist, so the original source can
     * be put back once playback moves elsewhere.
     */
    private var fallbackSource: Pair<Int, MediaItem>? = null
    /**
     * Wall-clock time of the last heartbeat; starting at 0 makes the first ticker pass send one.
     */
    private var lastHeartbeat = 0L
    // Séeks clavier différés : la position cible s'accumule (jamais relue depuis le lecteur
    // entre deux appuis rapides) puis un seul séek part après un court délai d'inactivité.
    private var seekTarget = -1L
    private var seekLastStep = 0L   // dernier appui appliqué (cadence des répétitions)
    private var seekLastKey = 0L    // tout dernier appui (même ignoré par la cadence)
    private var seekHoldStart = 0L  // début de la séquence d'appuis (accélération du palier)
    /**
     * Seeks only when a target is pending (non-negative), then clears it so the next key press
     * starts again from the real player position.
     */
    private val applySeek = Runnable {
        seekTarget.takeIf { it >= 0 }?.let { player?.seekTo(it) }
        seekTarget = -1
    }
    /**
     * Runs every 5 s from onCreate until onDestroy clears the handler; for example, four playing
     * passes in a row (about 20 s) bring retries back to 0.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (player?.isPlaying == true) {
                okTicks++
                // Stable ~20 s : les compteurs de reconnexion repartent de zéro.
                if (okTicks >= 4) {
                    retries = 0
                }
            } else {
                okTicks = 0
            }
            // Returns without doing anything for live streams, so the ticker only reports
            // on-demand progress.
            emitProgress()
            // Signal de présence envoyé au hub toutes les 15 s.
            if (System.currentTimeMillis() - lastHeartbeat >= 15_000) {
                lastHeartbeat = System.currentTimeMillis()
                // Null when there is no player, which is why the next line compares with true.
                val active = player?.let { it.playWhenReady && it.playbackState != Player.STATE_ENDED }
                reportHubActivity(active == true)
            }
            // Reschedules itself unconditionally, so the ticker keeps running for the whole life
            // of the activity.
            handler.postDelayed(this, 5000)
        }
    }
    /**
     * Both hide runnables are removed before being posted again, so only the most recent timer
     * hides its view.
     */
    private val hideBanner = Runnable { banner.visibility = View.GONE }
    private val hideMessage = Runnable { message.visibility = View.GONE }

    /**
     * Shared by every ExoPlayer instance this activity creates; rebuild removes it from the old
     * player before release.
     */
    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Défilement dans la playlist (séries) : on rapporte la progression de l'épisode quitté,
            // comme vu s'il s'est terminé de lui-même.
            val nowId = mediaItem?.mediaId ?: return
            // Nothing is reported on the first transition (lastId still empty), for a repeated
            // transition to the same id, or for live channels.
            if (lastId.isNotEmpty() && lastId != nowId && kind != "live") {
                // AUTO means the previous item played through. For example, lastPos 2870 and
                // lastDur 2880 give sec 2880 with fin true, while skipping ahead manually gives
                // sec 2870 with fin false.
                val finished = reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
                emitFor(lastId, if (finished) maxOf(lastPos, lastDur) else lastPos, lastDur, finished)
            }
            // After a rebuild, setMediaItems reports a transition to the same id; changed stays
            // false then, so the conversion session, retry count and remedy step of that media
            // survive.
            val changed = (lastId != nowId)
            lastId = nowId
            // chanAdapter is only set when the live channel panel exists.
            chanAdapter?.notifyDataSetChanged()   // marque "en cours" dans la liste
            if (changed) {
                // The payload duration describes only the starting media, so it no longer applies
                // once another item plays.
                expectedDurSec = 0
                // Changement de média : la session serveur du précédent est arrêtée.
                stopServerSession(hlsSession)
                hlsSession = null
                converting = false
                serverHls = false
                serverOffsetSec = 0
                // Remet la source d'origine d'un média converti par le serveur, s'il n'est plus en cours.
                fallbackSource?.let { (idx, src) ->
                    if (idx in allItems.indices &&
                        (player == null || idx != player!!.currentMediaItemIndex)
                    ) {
                        val newList = allItems.toMutableList()
                        newList[idx] = src
                        allItems = newList
                        // Keeps the player's own playlist in step with allItems without
                        // re-preparing it.
                        player?.replaceMediaItem(idx, src)
                    }
                }
                fallbackSource = null
                // Per-media recovery state starts over for the new item: retry count, escalation
                // step, HLS failure and success flags.
                retries = 0
                fixStep = 0
                hlsBad = false
                hlsOk = false
                // Read from the item's URI, so a channel stored as HLS in preferences starts with
                // liveHls set.
                liveHls = isHls(mediaItem)
            }
            // Counters are cleared on every transition, including same-id ones after a rebuild, so
            // the next ticker pass fills them from the new player.
            frozenChecks = 0
            lastPos = 0
            lastDur = 0
            MainActivity.sendEvent(JSONObject().put("type", "switch").put("id", nowId).toString())
            // The banner shows the new title on every transition, including channel zapping and
            // episode auto-advance.
            showBanner(mediaItem)
        }
        override fun onPlayerError(error: PlaybackException) {
            // Errors that arrive after the player was released are ignored.
            if (player == null) return
            val code = error.errorCode
            // Échec du son : bascule vers le décodage logiciel FFmpeg.
            if (audioMode == 0 && isAudioFailure(error)) {
                // Only tried while audioMode is 0; once FFmpeg is in use, audio failures fall
                // through to the generic handling below. Posting it makes the release and
                // recreation run after this callback returns, not inside it.
                handler.post { useSoftAudio(error.errorCodeName, remember = true) }
                return
            }
            if (kind == "live") {
                // Live HLS qui n'a jamais fonctionné : retour au .ts.
                if (liveHls && !hlsOk && code != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    handler.post { player?.let { hlsFailed(it) } }
                    return
                }
                // Live retries wait 1.5 s times the attempt number: 1.5, 3, 4.5 up to 9 s on the
                // sixth, after which the final message is shown.
                if (retries < 6) {
                    retries++
                    flashMessage("Reconnexion…")
                    handler.postDelayed({ reconnect() }, 1500L * retries)
                    return
                }
            } else {
                // Only network connection, timeout and unspecified I/O errors count as transient
                // for on-demand media.
                val transient = code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                    code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                    code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                // At most four retries, 2, 4, 6 and 8 s apart; a transient error after that goes
                // straight to the final message.
                if (transient && retries < 4) {
                    retries++
                    flashMessage("Reconnexion…")
                    handler.postDelayed({ reconnect() }, 2000L * retries)
                    return
                }
                // Fichier illisible ici : tentative de conversion par le serveur
                if (!transient && tryServerFallback()) {
                    return
                }
            }
            // Reached when no retry or fallback applies; the Media3 error code name is shown for 8
            // s.
            flashMessage("Lecture impossible (${error.errorCodeName})", 8000)
        }
        override fun onTracksChanged(tracks: Tracks) {
            // While a server playlist plays or a conversion is pending, track checks are skipped
            // so no second fallback starts.
            if (serverHls || converting) return
            // Returns early when the media has no audio groups at all.
            val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            if (audio.isEmpty()) return
            if (audio.any { it.isSupported }) {
                // Piste lisible présente mais aucune choisie : on force la première lisible.
                if (audio.none { it.isSelected }) {
                    val g = audio.first { it.isSupported }
                    // First track of that group that the device can play, falling back to track 0.
                    val j = (0 until g.length).firstOrNull { g.isTrackSupported(it) } ?: 0
                    player?.let {
                        // The override pins the audio type to that group and track; other
                        // overrides are left as they are.
                        it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
                            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, j)).build()
                    }
                }
                // Supported audio exists, so neither the fallback nor the message below runs.
                return
            }
            // Aucune piste audio décodable : conversion serveur (hors live), sinon message.
            if (kind != "live" && tryServerFallback()) return
            // audioCodecs lists the distinct codec names of every audio track, without the
            // "audio/" prefix.
            flashMessage("Son indisponible : format ${audioCodecs(audio)} non lu par cet appareil", 7000)
        }
        override fun onPlaybackStateChanged(state: Int) {
            val p = player ?: return
            // HLS live prêt : il n'est plus considéré comme cassé.
            if (state == Player.STATE_READY && liveHls) hlsOk = true
            // Only the ENDED state matters beyond this point.
            if (state != Player.STATE_ENDED) return
            // A live stream that ends is treated like a dropped connection: retries wait 1, 2 … 6
            // s, then a final message is shown.
            if (kind == "live") {
                if (retries < 6) {
                    retries++
                    flashMessage("Reconnexion…")
                    handler.postDelayed({ reconnect() }, 1000L * retries)
                } else {
                    flashMessage("Flux interrompu : essayez une autre chaîne", 8000)
                }
            } else if (!p.hasNextMediaItem()) {
                // Playlist entièrement terminée : marque fait sur le média courant.
                val id = p.currentMediaItem?.mediaId ?: lastId
                // Duration preference is the payload duration, then the player duration plus the
                // server offset, then the last reported value; for example, a conversion started
                // at 1200 s with a 1800 s playlist gives 3000.
                val dur = if (expectedDurSec > 0) expectedDurSec
                    else if (p.duration != C.TIME_UNSET) p.duration / 1000 + serverOffsetSec
                    else lastDur
                // Position equals duration, so the media is reported as fully watched before the
                // activity closes.
                emitFor(id, dur, dur, true)
                // finish() leads to onStop and onDestroy, which send one more progress report and
                // the "closed" event.
                finish()
            }
        }
    }

    /**
     * Order matters: views and preferences come first, kind must be set before mediaItem builds
     * URLs, the player starts before the channel panel reads its current index, and the periodic
     * runnables are posted last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        view = findViewById(R.id.player_view)
        banner = findViewById(R.id.banner)
        message = findViewById(R.id.message)
        tools = findViewById(R.id.tools)
        prefs = getSharedPreferences("player", MODE_PRIVATE)
        // audioMode is restored from "audio_soft" before startPlayer reads it to pick the FFmpeg
        // renderer mode.
        audioMode = if (prefs.getBoolean("audio_soft", false)) 1 else 0

        back = findViewById(R.id.btn_back)
        btnSubs = findViewById(R.id.btn_subs)
        stats = findViewById(R.id.stats)
        isTv = MainActivity.isTelevision(this)
        // A dimmed button shows that subtitles are off in the stored preference.
        btnSubs.alpha = if (prefs.getBoolean("subs", false)) 1f else 0.55f
        back.setOnClickListener { finish() }
        btnSubs.setOnClickListener { showSubtitleList() }
        findViewById<View>(R.id.btn_audio).setOnClickListener { showAudioList() }
        findViewById<View>(R.id.btn_format).setOnClickListener { cycleFormat() }
        findViewById<View>(R.id.btn_rotate).setOnClickListener { toggleOrientation() }
        findViewById<View>(R.id.btn_pip).setOnClickListener { enterPip() }
        findViewById<View>(R.id.btn_info).setOnClickListener { toggleStats() }
        // Tapping the overlay copies the current report to the clipboard.
        stats.setOnClickListener { copyStats() }
        if (isTv) {
            // Pas de rotation sur TV.
            findViewById<View>(R.id.btn_rotate).visibility = View.GONE
        }
        if (isTv) {
            // Pas d'image dans l'image sur TV.
            findViewById<View>(R.id.btn_pip).visibility = View.GONE
        }
        // PiP also needs API 26 and the system feature; without them the button stays hidden on
        // any device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            findViewById<View>(R.id.btn_pip).visibility = View.GONE
        }
        // While in PiP the tool row and back button are always hidden, whatever state the
        // controller reports.
        view.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { vis ->
            val v = if (isInPip()) View.GONE else vis
            tools.visibility = v
            back.visibility = v
            // On-demand titles come back with the bar; the banner hides whenever the bar hides,
            // for live as well.
            if (v == View.VISIBLE && kind != "live") {
                player?.currentMediaItem?.let { showBanner(it) }
            } else if (v != View.VISIBLE) {
                banner.visibility = View.GONE
            }
        })
        // Format mémorisé sur mobile ; sur TV toujours "Ajusté" au départ.
        formatIdx = if (isTv) 0 else prefs.getInt("format", 0).coerceIn(0, formats.size - 1)
        // Applies the chosen resize mode to the view before any video is shown.
        view.resizeMode = formats[formatIdx]
        // Mobile : plein écran paysage d'office. TV : pas de rotation (télécommande).
        if (!isTv) {
            // Mobile only; toggleOrientation can later switch between the two sensor orientations.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // Simple tap = barre ou pause/lecture, double tap = ±10 s.
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector receive the rest of the gesture, which
            // taps and double taps need.
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // Le tap affiche la barre, ou bascule pause/lecture si elle est déjà visible ;
                // il ne la referme jamais.
                val p = player ?: return true
                if (!view.isControllerFullyVisible) {
                    view.showController()
                } else {
                    p.playWhenReady = !p.playWhenReady
                    // Showing the bar again after toggling keeps it on screen after the tap.
                    view.showController()
                }
                return true
            }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                val p = player ?: return true
                // Live streams ignore double taps, since they have no seekable timeline.
                if (kind == "live") return true
                // Left half seeks back and right half forward by the 10 s increments set on the
                // player builder.
                if (e.x < view.width / 2f) { p.seekBack(); flashMessage("−10 s", 700) }
                else { p.seekForward(); flashMessage("+10 s", 700) }
                return true
            }
        })
        // The listener consumes every touch event, so the detector alone decides what taps do.
        view.setOnTouchListener { _, e -> detector.onTouchEvent(e); true }

        // Paramètres : mode connect (hub + cookie) ou classique (base + identifiants)
        base = intent.getStringExtra("base").orEmpty()
        connectMode = intent.getBooleanExtra("connect_mode", false)
        hubCookie = intent.getStringExtra("hub_cookie").orEmpty()
        user = intent.getStringExtra("user").orEmpty()
        pass = intent.getStringExtra("pass").orEmpty()
        // A blank or missing agent falls back to the same default as the field.
        userAgent = intent.getStringExtra("ua").orEmpty().ifBlank { "Mozilla/5.0" }
        val pl = try {
            // A malformed payload becomes an empty object, which leads to kind "movie" and one
            // item with an empty id.
            JSONObject(intent.getStringExtra("payload") ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }
        kind = pl.optString("kind", "movie")
        // Extension used when an entry has no "ext": "ts" for live and "mp4" otherwise.
        val defaultExt = if (kind == "live") "ts" else "mp4"
        val items = ArrayList<MediaItem>()
        val arr = pl.optJSONArray("list")
        // A non-empty "list" gives one item per entry, for example one per series episode;
        // otherwise the payload itself describes a single item.
        if (arr != null && arr.length() > 0) {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                items.add(mediaItem(o.optString("id"), o.optString("ext", defaultExt),
                    o.optString("title"), o.optString("sub")))
            }
        } else {
            items.add(mediaItem(pl.optString("id"), pl.optString("ext", defaultExt),
                pl.optString("title"), pl.optString("sub")))
        }
        // items is never empty because the else branch adds one entry, so the clamp range
        // 0..size-1 is valid.
        val start = pl.optInt("index", 0).coerceIn(0, items.size - 1)
        val offSec = pl.optLong("offset", 0)
        // Negative durations become 0, and 0 means the player duration is used instead.
        expectedDurSec = pl.optLong("dur", 0).coerceAtLeast(0)
        allItems = items
        curStart = start
        // Seconds become ms, for example offset 754 gives 754000; live streams and offsets of 0 or
        // less start at the default position.
        curOffset = if (kind == "live" || offSec <= 0) C.TIME_UNSET else offSec * 1000L
        // Seeded with the start item so the first transition to that same item does not count as
        // leaving it.
        lastId = items[start].mediaId ?: ""
        liveHls = isHls(items[start])
        startPlayer(false)
        if (kind == "live" && allItems.size > 1) setupChannelPanel()
        showBanner(items[start])
        // First ticker pass after 5 s and first watchdog pass after 8 s, which gives the stream
        // time to start.
        handler.postDelayed(ticker, 5000)
        handler.postDelayed(watchdog, 8000)
    }

    private fun streamUrl(id: String, ext: String): String {
        // Connect mode passes kind, id and extension as encoded query parameters on /stream.
        if (connectMode) {
            return "$base/stream?kind=${Uri.encode(kind)}&id=${Uri.encode(id)}&ext=${Uri.encode(ext)}"
        }
        if (kind == "catchup") {
            // id de replay : streamId_AAAAMMJJHHMM_duréeMin
            val s = id.split("_")
            // The id is split on "_"; the time part is padded with '0' to 12 characters so the
            // substrings below cannot go out of range, and a missing duration part becomes "60".
            // For example, "42" alone gives a time of twelve zeros and a duration of 60.
            val t = s.getOrElse(1) { "" }.padEnd(12, '0')
            return "$base/timeshift/${Uri.encode(user)}/${Uri.encode(pass)}/${s.getOrElse(2) { "60" }}/" +
                "${t.substring(0, 4)}-${t.substring(4, 6)}-${t.substring(6, 8)}:${t.substring(8, 10)}-${t.substring(10, 12)}/" +
                "${s[0]}.$ext"
        }
        // Classic path: base/kind/user/pass/id.ext, with user and pass URL-encoded and the id
        // inserted as it is.
        return "$base/$kind/${Uri.encode(user)}/${Uri.encode(pass)}/${id}.$ext"
    }

    private fun mediaItem(id: String, extRaw: String, title: String, sub: String): MediaItem {
        // Chaîne mémorisée en mode HLS : .m3u8 avec type MIME explicite.
        var ext = extRaw
        // Only live .ts channels flagged with "hls_<id>" switch; toHls sets that flag and
        // hlsFailed removes it.
        if (kind == "live" && ext == "ts" && prefs.getBoolean("hls_$id", false)) ext = "m3u8"
        val b = MediaItem.Builder().setUri(streamUrl(id, ext))
        // An explicit MIME type makes the player use its HLS source even when the URL does not end
        // in .m3u8, as with the connect-mode query string.
        if (ext == "m3u8") b.setMimeType(MimeTypes.APPLICATION_M3U8)
        return b.setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle(title).setDisplayTitle(title)
                    .setSubtitle(sub).build()
            ).build()
    }

    private fun isHls(item: MediaItem?): Boolean {
        // Items without a local URI count as not HLS.
        val uri = item?.localConfiguration?.uri ?: return false
        // The path suffix covers classic URLs and the "ext" query parameter covers connect-mode
        // URLs.
        return uri.path?.endsWith(".m3u8") == true || uri.getQueryParameter("ext") == "m3u8"
    }

    // Secours de lecture :
    //  - live .ts figé → bascule en HLS (.m3u8, mémorisé par chaîne) ;
    //  - HLS live en échec → retour au .ts ;
    //  - fichier illisible (mode connect) → conversion HLS par le serveur ;
    //  - son non décodé → décodage logiciel FFmpeg (voir audioMode).
    private var liveHls = false
    /**
     * Set once a live HLS stream reaches READY; until then, an HLS error makes onPlayerError fall
     * back to .ts.
     */
    private var hlsOk = false
    private var hlsBad = false          // le HLS a échoué sur ce média
    /**
     * Escalation step of onFrozen; it only goes back to 0 on a media change, so it keeps growing
     * across rebuilds of the same channel.
     */
    private var fixStep = 0
    /**
     * Consecutive watchdog passes that saw no new rendered frame.
     */
    private var frozenChecks = 0
    /**
     * Every 3 s, it checks only live playback that has a selected video track; any other state
     * resets the stall count.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            val p = player
            if (p != null && kind == "live" && p.isPlaying &&
                p.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)
            ) {
                // Compare le nombre d'images rendues d'un passage à l'autre.
                val vc = p.videoDecoderCounters
                if (vc != null) {
                    // Counters are refreshed before reading so the comparison uses current values.
                    vc.ensureUpdated()
                    val shown = vc.renderedOutputBufferCount
                    // Example: readings 500, 500, 500, 500 give frozenChecks 0, 1, 2, 3, so
                    // onFrozen runs after about 9 s without a new frame. dropBase records the
                    // dropped count at the first stalled pass.
                    if (shown == lastRendered) {
                        if (frozenChecks == 0) dropBase = vc.droppedBufferCount
                        frozenChecks++
                    } else {
                        frozenChecks = 0
                        lastRendered = shown
                    }
                    // 3 contrôles de suite sans image nouvelle = image figée.
                    if (frozenChecks >= 3) {
                        // Reset first, so the next remedy needs another three stalled passes.
                        frozenChecks = 0
                        // drops is true when more than 20 frames were dropped since the stall
                        // began.
                        onFrozen(p, vc.droppedBufferCount - dropBase > 20)
                    }
                }
            } else {
                frozenChecks = 0
            }
            handler.postDelayed(this, 3000)
        }
    }
    /**
     * -1 means the first reading never counts as a stall; rebuild resets it because a new player
     * starts new counters.
     */
    private var lastRendered = -1
    private var dropBase = 0
    /**
     * Also written by useSoftAudio with the audio switch reason.
     */
    private var frozenInfo = ""         // dernier blocage, recopié dans l'overlay "i"

    /** Image figée. Escalade, dans l'ordre :
     *  - simple reprise ;
     *  - HLS si possible, quand des images sont jetées ou en décodage logiciel ;
     *  - décodeurs logiciels ;
     *  - reconnexions (jusqu'au 6e remède), puis abandon. */
    private fun onFrozen(p: ExoPlayer, drops: Boolean) {
        // Example path without dropped frames, starting on device decoders and .ts: step 1
        // re-prepares at the live edge, step 2 rebuilds with software decoders, step 3 switches to
        // HLS, steps 4 to 6 reconnect, step 7 and later only show a message.
        fixStep++
        val f = p.videoFormat
        // The description is only refreshed when the player knows the video format.
        if (f != null) {
            val mime = (f.sampleMimeType ?: "?").removePrefix("video/")
            frozenInfo = "$mime ${f.width}x${f.height}" +
                (if (f.frameRate > 0f) " ${f.frameRate.toInt()} fps" else "") +
                (if (softDecoders) " (logiciel)" else "") +
                (if (liveHls) " HLS" else "") +
                (if (drops) ", images jetées" else "")
        }
        // HLS envisageable seulement si on n'y est pas déjà et qu'il n'a pas échoué.
        val hlsPossible = !liveHls && !hlsBad

        // The first stall always gets a plain re-prepare at the live edge.
        if (fixStep == 1) {
            flashMessage("Reprise de la lecture…", 2500)
            p.seekToDefaultPosition()
            p.prepare()
        } else when {
            // Dropped frames or software decoding favour HLS first, when it is still possible for
            // this media.
            hlsPossible && (drops || softDecoders) -> toHls(p)
            // Resumes the same channel with software decoders; curOffset is already unset for
            // live, so it starts at the live edge.
            !softDecoders -> { flashMessage("Optimisation de la lecture…", 2500); curStart = p.currentMediaItemIndex; rebuild(soft = true) }
            hlsPossible -> toHls(p)
            // Once neither HLS nor software decoders are left to try, steps up to 6 reconnect.
            fixStep <= 6 -> { flashMessage("Reconnexion…", 2500); p.seekToDefaultPosition(); p.prepare() }
            else -> flashMessage("Lecture momentanément indisponible", 3000)
        }
    }

    /** Bascule le média courant sur son flux .m3u8 (choix mémorisé par chaîne). */
    private fun toHls(p: ExoPlayer) {
        // The preference is written before the swap, so later calls to mediaItem also build .m3u8
        // for this channel, including after a restart.
        flashMessage("Reprise de la lecture…", 2500)
        val id = p.currentMediaItem?.mediaId ?: lastId
        curStart = p.currentMediaItemIndex
        liveHls = true
        hlsOk = false
        prefs.edit().putBoolean("hls_$id", true).apply()
        swapCurrent(curStart, true)
        // The decoder choice is kept; only the source changes.
        rebuild(soft = softDecoders)
    }

    /** Le flux .m3u8 a échoué : retour au .ts et choix oublié. */
    private fun hlsFailed(p: ExoPlayer) {
        val id = p.currentMediaItem?.mediaId ?: lastId
        curStart = p.currentMediaItemIndex
        liveHls = false
        // hlsBad stops onFrozen from trying HLS again on this media until a transition clears it.
        hlsBad = true
        // Removing the key makes future loads of this channel use .ts again.
        prefs.edit().remove("hls_$id").apply()
        swapCurrent(curStart, false)
        rebuild(soft = softDecoders)
    }

    private fun reconnect() {
        // Does nothing if the player was released in the meantime.
        val p = player ?: return
        // Live : on repart sur la position du direct.
        if (kind == "live") p.seekToDefaultPosition()
        // On-demand media re-prepares at its current position.
        p.prepare()
    }

    /**
     * Returns true when a conversion request was started, so the caller stays silent; false when
     * the fallback does not apply.
     */
    private fun tryServerFallback(): Boolean {
        val p = player ?: return false
        // Only connect mode, only on-demand media, and only once per media while a conversion is
        // pending or active.
        if (!connectMode || kind == "live" || kind == "catchup" || converting || serverHls) return false
        val item = p.currentMediaItem ?: return false
        val id = item.mediaId ?: return false
        val idx = p.currentMediaItemIndex
        // Conversion starts at the current position in whole seconds, never below 0.
        val offsetSec = (p.currentPosition / 1000).coerceAtLeast(0)
        // L'extension réelle est dans l'URI (?ext=xxx ou .../id.ext), pas dans le mediaId.
        val uri = item.localConfiguration?.uri?.toString().orEmpty()
        // Query parameter first, then the part after the last '.' of the last path segment, then
        // "mp4"; for example ".../stream?kind=movie&id=7&ext=mkv" gives "mkv".
        val ext = Uri.parse(uri).getQueryParameter("ext")
            ?: item.localConfiguration?.uri?.lastPathSegment?.substringAfterLast('.', "mp4")
            ?: "mp4"

        // Set before the thread starts so a second error or track update during the request cannot
        // start another one.
        converting = true
        // The HTTP request runs off the main thread; results come back through runOnUiThread.
        Thread {
            var session: String? = null
            try {
                val conn = URL(
                    "$base/hls/start?kind=${Uri.encode(kind)}&id=${Uri.encode(id)}&ext=${Uri.encode(ext)}" +
                        "&offset=$offsetSec&audio=0&fast=0&surround=0",
                ).openConnection() as HttpURLConnection
                // A slow start is allowed up to 45 s of read time.
                conn.connectTimeout = 15000
                conn.readTimeout = 45000
                conn.setRequestProperty("Cookie", hubCookie)
                conn.setRequestProperty("User-Agent", userAgent)
                val code = conn.responseCode
                // The body is only read on HTTP 200; any other code throws and ends in the catch
                // block below.
                val raw = if (code == 200) {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } else ""
                conn.disconnect()
                if (code != 200) throw IllegalStateException("Service de lecture indisponible")
                // The response must hold "session" and "playlist"; getString throws if either is
                // missing, and a session already read is then stopped in the catch block.
                val res = JSONObject(raw)
                session = res.getString("session")
                val hls = res.getString("playlist")
                val mode = res.optString("mode")

                runOnUiThread {
                    val cur = player?.currentMediaItem?.mediaId
                    // If the activity is closing or another media is now playing, the new session
                    // is dropped instead of used.
                    if (isFinishing || cur != id || idx < 0 || idx >= allItems.size) {
                        // Lecteur fermé ou média changé entre-temps : la conversion est arrêtée.
                        stopServerSession(session)
                        converting = false
                        return@runOnUiThread
                    }
                    hlsSession = session
                    serverHls = true
                    converting = false
                    val newList = allItems.toMutableList()
                    // The original source is restored by onMediaItemTransition once playback
                    // leaves this index.
                    fallbackSource = idx to item   // source d'origine, remise au changement de média
                    // The playlist path is appended to base and marked as HLS so the player picks
                    // the HLS source.
                    newList[idx] = item.buildUpon()
                        .setUri("$base$hls").setMimeType(MimeTypes.APPLICATION_M3U8).build()
                    allItems = newList
                    curStart = idx
                    // Mode "vod" : la playlist couvre tout le fichier, on s'y positionne ;
                    // sinon elle démarre à l'offset demandé.
                    serverOffsetSec = if (mode == "vod") 0 else offsetSec
                    // Example at 1200 s: in "vod" mode the playlist covers the whole file, so
                    // playback seeks to 1,200,000 ms; otherwise it starts at 0 and the 1200 s is
                    // added to reported positions through serverOffsetSec.
                    curOffset = if (mode == "vod") offsetSec * 1000L else C.TIME_UNSET
                    // Device decoders are used; the rebuild's transition keeps the same media id,
                    // so the new session is not stopped.
                    rebuild(soft = false)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    // A session may exist if parsing failed after it was read.
                    session?.let { stopServerSession(it) }
                    converting = false
                    if (!isFinishing) flashMessage("Ce contenu ne peut pas être lu sur cet appareil", 5000)
                }
            }
        }.start()
        // The conversion result arrives later; true only means the request was started.
        return true
    }

    /** Arrête une session de conversion du serveur. */
    private fun stopServerSession(token: String?) {
        // A null or blank token does nothing.
        if (token.isNullOrBlank()) return
        // Fire-and-forget POST with an empty body; any failure is ignored.
        Thread {
            try {
                val c = URL("$base/hls/${Uri.encode(token)}/stop").openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.connectTimeout = 3000
                c.readTimeout = 3000
                c.doOutput = true
                c.setRequestProperty("Cookie", hubCookie)
                c.setRequestProperty("Origin", base)
                // Opening and closing the output stream sends the empty POST body before the
                // response is read.
                c.outputStream.use { }
                c.inputStream.close()
                c.disconnect()
            } catch (_: Exception) {
            }
        }.start()
    }

    /** Remplace l'URL d'un média (.m3u8 ou .ts) et son type dans allItems, sans toucher au lecteur. */
    private fun swapCurrent(idx: Int, toHls: Boolean) {
        // Only the list changes; callers must rebuild for the player to load the new URI. Going
        // back to .ts clears the MIME type so it is inferred from the URL again.
        allItems = allItems.mapIndexed { i, item ->
            if (i == idx) item.buildUpon().setUri(streamUrl(item.mediaId, if (toHls) "m3u8" else "ts"))
                .setMimeType(if (toHls) MimeTypes.APPLICATION_M3U8 else null).build()
            else item
        }
    }

    /** Recrée le lecteur ; soft=true privilégie les décodeurs logiciels. */
    private fun rebuild(soft: Boolean) {
        // Listeners are detached before release so the old player's callbacks cannot change the
        // shared state.
        player?.apply { removeListener(listener); removeAnalyticsListener(analytics); release() }
        player = null
        // The new player starts its frame counters from zero, so stall tracking starts over.
        lastRendered = -1
        frozenChecks = 0
        // startPlayer reads curStart and curOffset, which callers set before calling rebuild.
        startPlayer(soft)
    }

    /**
     * Mirrors the last soft argument given to startPlayer; onFrozen, the overlay and the audio
     * switch all read it.
     */
    private var softDecoders = false
    private fun startPlayer(soft: Boolean) {
        softDecoders = soft
        // The hub cookie is added to every request only in connect mode; redirects between http
        // and https are followed.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(if (connectMode) mapOf("Cookie" to hubCookie) else emptyMap())
            .setAllowCrossProtocolRedirects(true)
            // Connexions mortes détectées vite au lieu de geler en silence
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)
        // Hors live et hors décodage logiciel : images clés non-IDR admises et unités
        // d'accès détectées dans les flux TS.
        val extractorsFactory = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
        // These TS flags are left out for live streams and for software decoding.
        if (!soft && kind != "live") extractorsFactory.setTsExtractorFlags(
            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS,
        )
        // Decoder fallback lets the player try the next decoder if one fails to start.
        val renderersFactory = DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)
            // audioMode 1 : FFmpeg en priorité ; sinon FFmpeg après les décodeurs de l'appareil.
            .setExtensionRendererMode(if (audioMode == 1) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // The custom selector is set only for soft mode; otherwise the default decoder order
        // applies.
        if (soft) {
            // Décodeurs logiciels placés en tête de liste.
            renderersFactory.setMediaCodecSelector { mime, secure, tunneling ->
                MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling)
                    .sortedBy { it.softwareOnly.not() }
            }
        }
        // Live keeps 20 to 60 s of buffer and needs 4 s to start or 10 s after a rebuffer; other
        // media use 15 to 50 s, 2.5 s and 5 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (kind == "live") 20_000 else 15_000,   // min
                if (kind == "live") 60_000 else 50_000,   // max
                if (kind == "live") 4_000 else 2_500,     // au démarrage
                if (kind == "live") 10_000 else 5_000     // après un rechargement
            ).build()
        // Seek increments of 10 s back the double-tap seekBack and seekForward calls.
        val p = ExoPlayer.Builder(this, renderersFactory)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, httpFactory), extractorsFactory))
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true
            )
            // Casque débranché : pause
            .setHandleAudioBecomingNoisy(true)
            .build()
        // French audio is preferred, and text tracks stay disabled unless the "subs" preference is
        // on.
        p.trackSelectionParameters = p.trackSelectionParameters
            .buildUpon()
            .setPreferredAudioLanguage("fr")
            // Autorise le son multicanal jusqu'à 8 canaux
            .setMaxAudioChannelCount(8)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !prefs.getBoolean("subs", false))
            .build()
        // The field is set before listeners are added so callbacks find the new player.
        player = p
        view.player = p
        p.addListener(listener)
        p.addAnalyticsListener(analytics)
        // Starts at curStart and curOffset; C.TIME_UNSET uses the default position.
        p.setMediaItems(allItems, curStart, curOffset)
        p.prepare()
        // Playback starts as soon as the player is ready.
        p.playWhenReady = true
    }

    // --- activité signalée au hub ---

    private fun reportHubActivity(playing: Boolean) {
        // Only sent in connect mode with a known base.
        if (!connectMode || base.isBlank()) return
        // Le titre n'est envoyé que pendant la lecture.
        val title = if (playing) {
            // The title is "title · subtitle", with the subtitle left out when blank, cut to 140
            // characters.
            val item = player?.currentMediaItem
            val t = item?.mediaMetadata?.title?.toString().orEmpty()
            val s = item?.mediaMetadata?.subtitle?.toString()?.takeIf { it.isNotBlank() }
            ("$t${if (s != null) " · $s" else ""}").take(140)
        } else ""
        // The body is built on the main thread; only the POST runs in the background, and its
        // failures are ignored.
        val body = JSONObject().put("playing", playing).put("title", title).toString().toByteArray()
        Thread {
            try {
                val c = URL("$base/exio/activity").openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.connectTimeout = 4000
                c.readTimeout = 4000
                c.doOutput = true
                c.setRequestProperty("Cookie", hubCookie)
                c.setRequestProperty("Origin", base)
                c.setRequestProperty("X-Hub", "1")
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("User-Agent", userAgent)
                c.outputStream.use { it.write(body) }
                c.inputStream.close()
                c.disconnect()
            } catch (_: Exception) {
            }
        }.start()
    }

    // --- overlay diagnostic : média, décodeurs, son, mémoire tampon ---

    private fun appVersion() = try {
        // Empty if the package lookup fails.
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    } catch (_: Exception) {
        ""
    }

    private fun buildStats(): String {
        // The overlay shows nothing when there is no player.
        val p = player ?: return ""
        val sb = StringBuilder()
        sb.append("EXio IPTV ").append(appVersion())
            .append(" · Android ").append(android.os.Build.VERSION.RELEASE)
            .append(" · ").append(android.os.Build.MANUFACTURER).append(' ')
            .append(android.os.Build.MODEL).append('\n')
        sb.append("Lecture : ").append(kind)
        // For live, the line shows whether the .m3u8 or the .ts source is in use.
        if (kind == "live") sb.append(if (liveHls) " · HLS (.m3u8)" else " · MPEG-TS (.ts)")
        if (softDecoders) sb.append(" · décodeurs logiciels")
        sb.append('\n')
        // Video details appear only once the player knows the format; frame rate and bit rate are
        // left out when not positive.
        p.videoFormat?.let { f ->
            sb.append("Vidéo : ").append((f.sampleMimeType ?: "?").removePrefix("video/"))
                .append(' ').append(f.width).append('x').append(f.height)
            if (f.frameRate > 0f) sb.append(' ').append(f.frameRate.toInt()).append(" fps")
            if (f.bitrate > 0) sb.append(' ').append(f.bitrate / 1000).append(" kb/s")
            sb.append('\n')
        }
        if (videoDecoder.isNotEmpty()) sb.append("Décodeur : ").append(videoDecoder).append('\n')
        // Counters are refreshed before they are read.
        p.videoDecoderCounters?.let { c ->
            c.ensureUpdated()
            sb.append("Images : ").append(c.renderedOutputBufferCount).append(" affichées · ")
                .append(c.droppedBufferCount).append(" jetées\n")
        }
        p.audioFormat?.let { f ->
            sb.append("Audio : ").append((f.sampleMimeType ?: "?").removePrefix("audio/"))
            if (f.channelCount > 0) sb.append(' ').append(f.channelCount).append(" can.")
            if (f.sampleRate > 0) sb.append(' ').append(f.sampleRate).append(" Hz")
            if (!f.language.isNullOrEmpty()) sb.append(' ').append(f.language)
            sb.append('\n')
        }
        // The sound line follows audioMode: 1 is FFmpeg first, 0 is device decoders with FFmpeg as
        // backup.
        sb.append("Son : ").append(
            if (audioMode == 1) "décodage FFmpeg (PCM)" else "décodeurs de l’appareil, FFmpeg en secours",
        )
        if (audioDecoder.isNotEmpty()) sb.append(" · ").append(audioDecoder)
        sb.append('\n')
        // Toutes les pistes audio du média, lisibles ou non
        val audioGroups = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        // Lists every audio track of the media, playable or not.
        if (audioGroups.isNotEmpty()) {
            sb.append("Pistes audio : ")
            sb.append(
                audioGroups.flatMap { g ->
                    (0 until g.length).map { j ->
                        val f = g.getTrackFormat(j)
                        val codec = (f.sampleMimeType ?: "?").removePrefix("audio/")
                        val ch = if (f.channelCount > 0) " ${f.channelCount}can" else ""
                        val lang = if (f.language.isNullOrEmpty()) "" else " ${f.language}"
                        "$codec$ch$lang" + when {
                            // ✗ means not supported, ▶ selected, ✓ playable but not selected.
                            !g.isTrackSupported(j) -> " ✗"
                            g.isTrackSelected(j) -> " ▶"
                            else -> " ✓"
                        }
                    }
                }.joinToString(" · "),
            )
            sb.append('\n')
        }
        // Buffered duration in whole seconds, then the retry count and the remedy step.
        sb.append("Tampon : ").append(p.totalBufferedDuration / 1000).append(" s")
        sb.append(" · reconnexions ").append(retries)
        sb.append(" · remèdes ").append(fixStep)
        if (frozenInfo.isNotEmpty()) sb.append("\nDernier blocage : ").append(frozenInfo)
        return sb.toString()
    }

    /**
     * Refreshes the overlay every second until statsOn turns false.
     */
    private val statsTick = object : Runnable {
        override fun run() {
            if (!statsOn) return
            stats.text = buildStats()
            handler.postDelayed(this, 1000)
        }
    }

    private fun toggleStats() {
        statsOn = !statsOn
        // Pending refreshes are removed first so only one refresh chain runs.
        handler.removeCallbacks(statsTick)
        if (statsOn) {
            stats.visibility = View.VISIBLE
            // run() fills the overlay at once and schedules the next refresh.
            statsTick.run()
            if (!isTv) flashMessage("Touchez le cadre pour copier le rapport", 2500)
        } else {
            stats.visibility = View.GONE
        }
    }

    /** Copie le rapport de diagnostic dans le presse-papiers. */
    private fun copyStats() {
        // Clipboard failures are caught and shown as a message.
        try {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("EXio IPTV", buildStats()))
            flashMessage("Rapport copié", 1500)
        } catch (_: Exception) {
            flashMessage("Copie impossible", 1500)
        }
    }

    // --- bannière, messages temporaires ---

    private fun showBanner(item: MediaItem) {
        val title = item.mediaMetadata.title?.toString().orEmpty()
        val sub = item.mediaMetadata.subtitle?.toString().orEmpty()
        // The subtitle goes on a second line only when it is not empty.
        banner.text = if (sub.isNotEmpty()) "$title\n$sub" else title
        banner.visibility = View.VISIBLE
        handler.removeCallbacks(hideBanner)
        // On TV, while the bar is fully visible, the banner stays without a timer; the controller
        // listener hides it with the bar.
        if (isTv && view.isControllerFullyVisible) return // reste affichée avec la barre
        handler.postDelayed(hideBanner, 4000)
    }

    /** Séek clavier accéléré : 10 s un appui, puis paliers 30 s, 60 s et 3 min quand on
     *  tient la flèche (plus longtemps = plus grand). */
    private fun stepSeek(p: ExoPlayer, dir: Int, repeat: Int) {
        // Uptime clock, used both for the repeat pacing and for the hold time.
        val now = SystemClock.uptimeMillis()
        // repeatCount 0 is a fresh press and starts a new hold; it keeps a pending target if the
        // previous key came less than 1.5 s ago.
        if (repeat == 0) {
            seekHoldStart = now
            // Nouvelle séquence (pas une continuation de rafale) : repartir de la position réelle.
            if (seekTarget < 0 || now - seekLastKey > 1500) seekTarget = p.currentPosition.coerceAtLeast(0)
        } else if (now - seekLastStep < 140) return   // répétition clavier trop rapide
        // Covers repeats that arrive after applySeek already cleared the target.
        if (seekTarget < 0) seekTarget = p.currentPosition.coerceAtLeast(0)
        val held = now - seekHoldStart
        // Example of holding right: steps of 10 s during the first 1.2 s, 30 s until 3 s, 60 s
        // until 6 s, then 3 min. Repeats less than 140 ms apart are dropped above.
        val stepMs = when {
            repeat == 0 || held < 1200 -> 10_000L
            held < 3000 -> 30_000L
            held < 6000 -> 60_000L
            else -> 180_000L
        }
        // With an unknown duration, the target is only kept at 0 or above.
        val cap = if (p.duration > 0) p.duration else Long.MAX_VALUE
        seekTarget = (seekTarget + dir * stepMs).coerceIn(0, cap)
        seekLastStep = now
        seekLastKey = now
        // Keeps the bar visible so the target can be seen on the progress bar.
        view.showController()
        val durTxt = if (p.duration > 0) " / ${hms(p.duration)}" else ""
        val stepTxt = if (stepMs > 10_000) {
            val stepSec = stepMs / 1000
            "   (" + (if (stepSec >= 60) "${stepSec / 60} min" else "$stepSec s") + ")"
        } else ""
        flashMessage("${if (dir > 0) "⏩" else "⏪"}  ${hms(seekTarget)}$durTxt$stepTxt", 1300)
        handler.removeCallbacks(applySeek)
        // Only an isolated press starts the 350 ms timer; for a held key, dispatchKeyEvent applies
        // the seek when the key is released.
        if (repeat == 0) handler.postDelayed(applySeek, 350)   // appui isolé : séek après un court délai
    }

    /**
     * Example: 3725000 ms gives "1:02:05" and 65000 ms gives "1:05"; negative values print as
     * 0:00.
     */
    private fun hms(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        val h = s / 3600
        val m = s % 3600 / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, sec) else "%d:%02d".format(Locale.ROOT, m, sec)
    }

    // --- zapping live : panneau des chaînes ---

    private var chanPanel: View? = null
    private var chanList: ListView? = null
    private var chanAdapter: BaseAdapter? = null

    /**
     * Built in code and added over the content view, hidden until showChannels; only created for
     * live playlists with more than one channel.
     */
    private fun setupChannelPanel() {
        val d = resources.displayMetrics.density
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xB80A0C12.toInt())
            visibility = View.GONE
            // Clickable so touches on the panel do not reach the player view below.
            isClickable = true
        }
        panel.addView(TextView(this).apply {
            text = "Chaînes"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 19f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(d, 18), dp(d, 14), dp(d, 18), dp(d, 8))
        })
        panel.addView(TextView(this).apply {
            text = "OK : regarder  ·  Retour : fermer"
            setTextColor(0x99FFFFFF.toInt())
            textSize = 12f
            setPadding(dp(d, 18), 0, dp(d, 18), dp(d, 8))
        })
        val list = ListView(this).apply {
            divider = null
            selector = ColorDrawable(0x666B7CFF.toInt())
            isVerticalScrollBarEnabled = true
            // Single choice lets the playing channel be marked with setItemChecked.
            choiceMode = ListView.CHOICE_MODE_SINGLE
        }
        val adapter = object : BaseAdapter() {
            override fun getCount() = allItems.size
            override fun getItem(pos: Int) = allItems[pos]
            override fun getItemId(pos: Int) = pos.toLong()
            override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
                // Recycled rows are reused when they are TextViews.
                val tv = (convertView as? TextView) ?: TextView(this@PlayerActivity).apply {
                    textSize = 17f
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(dp(d, 18), dp(d, 10), dp(d, 18), dp(d, 10))
                }
                // The playing item gets the ▶ mark and bold text; rows are numbered from 1.
                val live = pos == player?.currentMediaItemIndex
                val name = allItems[pos].mediaMetadata.title?.toString().orEmpty()
                tv.text = "${pos + 1}   $name${if (live) "   ▶" else ""}"
                tv.setTextColor(if (live) 0xFF9AA8FF.toInt() else 0xFFFFFFFF.toInt())
                tv.setTypeface(null, if (live) Typeface.BOLD else Typeface.NORMAL)
                return tv
            }
        }
        list.adapter = adapter
        // Choosing a row zaps to it without closing the panel.
        list.setOnItemClickListener { _, _, pos, _ -> zapTo(pos) }
        panel.addView(list, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
        ))
        val pad = resources.getDimensionPixelSize(R.dimen.safe_h)
        val vpad = resources.getDimensionPixelSize(R.dimen.safe_v)
        // Moitié de l'écran sur mobile, un tiers sur TV, 260 dp au minimum
        val w = (resources.displayMetrics.widthPixels * (if (isTv) 0.34f else 0.5f)).toInt().coerceAtLeast(dp(d, 260))
        // Example: 1920 px wide on TV gives 652 px, and the 260 dp minimum is 520 px at density 2,
        // so 652 px is used.
        val lp = FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START)
        lp.setMargins(pad, vpad, 0, vpad)
        (findViewById<ViewGroup>(android.R.id.content)).addView(panel, lp)
        chanPanel = panel
        chanList = list
        chanAdapter = adapter

        val btnCh = findViewById<View>(R.id.btn_channels)
        btnCh.visibility = View.VISIBLE
        // The channels button only appears once the panel exists.
        btnCh.setOnClickListener { showChannels() }
    }

    private fun showChannels() {
        val panel = chanPanel ?: return
        val list = chanList ?: return
        // The bar is hidden so focus and keys go to the list.
        view.hideController()
        chanAdapter?.notifyDataSetChanged()
        panel.visibility = View.VISIBLE
        // Clamped to the list range; an empty list gives 0.
        val cur = (player?.currentMediaItemIndex ?: 0).coerceIn(0, (allItems.size - 1).coerceAtLeast(0))
        list.requestFocus()
        list.setSelection(cur)
        list.setItemChecked(cur, true)
    }

    private fun hideChannels() {
        chanPanel?.visibility = View.GONE
        // Focus goes back to the player view so remote keys reach the normal handling again.
        view.requestFocus()
    }

    private fun zapTo(pos: Int) {
        val p = player ?: return
        if (pos !in allItems.indices) return
        // Another channel starts at its live edge; choosing the current one only resumes it if
        // paused.
        if (pos != p.currentMediaItemIndex) {
            p.seekToDefaultPosition(pos)
        }
        if (!p.playWhenReady) p.play()
        chanAdapter?.notifyDataSetChanged()
        chanList?.setItemChecked(pos, true)
        // The banner is shown here directly; the transition listener also shows it when the
        // channel changes.
        showBanner(allItems[pos])
    }

    /**
     * A single message view: a new call replaces the text and restarts the hide timer, which is
     * 3.5 s by default.
     */
    private fun flashMessage(text: String, ms: Long = 3500) {
        message.text = text
        message.visibility = View.VISIBLE
        handler.removeCallbacks(hideMessage)
        handler.postDelayed(hideMessage, ms)
    }

    // --- pistes audio / sous-titres ---

    private fun trackLabel(g: Tracks.Group, i: Int): String {
        val f = g.getTrackFormat(0)
        // Label of the group's first format, else the language's display name, else "Piste n"
        // numbered from 1.
        val label = f.label ?: f.language?.let { Locale(it).displayLanguage }
        return if (label.isNullOrEmpty()) "Piste ${i + 1}" else label
    }

    private fun cycleSubtitles() {
        val p = player ?: return
        val groups = p.currentTracks.groups.filter {
            it.type == C.TRACK_TYPE_TEXT && it.isSupported
        }
        // Without supported text groups, only a message is shown.
        if (groups.isEmpty()) {
            flashMessage("Aucun sous-titre dans cette vidéo")
            return
        }
        val params = p.trackSelectionParameters
        val curOn = !params.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) &&
            groups.indexOfFirst { it.isSelected }.let { if (it < 0) 0 else it } >= 0
        // désactivés -> piste 0 -> ... -> dernière -> désactivés
        val curIdx = if (curOn) groups.indexOfFirst { it.isSelected } else -1
        // Going past the last group disables subtitles and stores "subs" as false.
        val next = curIdx + 1
        if (next >= groups.size) {
            p.trackSelectionParameters = params.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            prefs.edit().putBoolean("subs", false).apply()
            btnSubs.alpha = 0.55f
            flashMessage("Sous-titres : désactivés", 1500)
        } else {
            // Enables the text type and pins track 0 of the next group.
            p.trackSelectionParameters = params.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(groups[next].mediaTrackGroup, 0))
                .build()
            prefs.edit().putBoolean("subs", true).apply()
            btnSubs.alpha = 1f
            flashMessage("Sous-titres : " + trackLabel(groups[next], next), 1500)
        }
    }

    /** True si l'échec vient du décodage ou de la sortie du son. */
    private fun isAudioFailure(e: PlaybackException): Boolean {
        val code = e.errorCode
        // Decoder errors count only when the failing format is audio, checked below.
        val decoding = code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
            code == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
            code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
        val audioTrack = code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ||
            code == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED
        // AudioTrack init or write failures always count as audio failures.
        if (audioTrack) return true
        // Erreur de décodage : seulement si le format fautif est un format audio.
        val mime = (e as? ExoPlaybackException)?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }
            ?.rendererFormat?.sampleMimeType
        // Needs a renderer error with a known format; a null MIME type is not audio for
        // MimeTypes.isAudio.
        return decoding && MimeTypes.isAudio(mime)
    }

    /**
     * Example: "audio/ac3", "audio/ac3" and "audio/eac3" give "ac3, eac3".
     */
    private fun audioCodecs(groups: List<Tracks.Group>) =
        groups.flatMap { g -> (0 until g.length).map { g.getTrackFormat(it).sampleMimeType ?: "?" } }
            .map { it.removePrefix("audio/") }.distinct().joinToString(", ")

    /**
     * Time of the last switch to FFmpeg, used for the 3 s throttle.
     */
    private var audioFixAt = 0L
    /** 0 = décodeurs de l'appareil (FFmpeg en secours) · 1 = décodage logiciel FFmpeg en priorité */
    private var audioMode = 0

    /** Bascule le son vers le décodage FFmpeg ; le lecteur est recréé à la même position. */
    private fun useSoftAudio(reason: String, remember: Boolean) {
        // The switch can happen only once, since audioMode stays at 1 until the menu resets it.
        val p = player ?: return
        if (audioMode == 1) return                      // déjà en logiciel
        val now = System.currentTimeMillis()
        if (now - audioFixAt < 3000) return             // une bascule au plus toutes les 3 s
        audioFixAt = now
        audioMode = 1
        // remember makes the choice survive restarts through "audio_soft", which onCreate reads.
        if (remember) prefs.edit().putBoolean("audio_soft", true).apply()
        frozenInfo = "son : $reason -> décodage FFmpeg"   // visible et copiable via "i"
        curStart = p.currentMediaItemIndex
        // On-demand media resume at the same position; live goes back to the live edge.
        curOffset = if (kind == "live") C.TIME_UNSET else p.currentPosition.coerceAtLeast(0)
        flashMessage("Adaptation du son…", 2500)
        // The video decoder choice is kept; startPlayer reads audioMode to put FFmpeg first.
        rebuild(soft = softDecoders)
    }

    // --- pistes audio : sélection directe ---

    private fun showAudioList() {
        val p = player ?: return
        val groups = p.currentTracks.groups.filter {
            it.type == C.TRACK_TYPE_AUDIO && it.isSupported
        }
        // With no supported audio: a message if there is no audio at all, the FFmpeg switch while
        // on device decoders, otherwise a message naming the codecs.
        if (groups.isEmpty()) {
            val undecoded = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            when {
                undecoded.isEmpty() -> flashMessage("Cette vidéo ne contient pas de son", 3000)
                audioMode == 0 -> useSoftAudio("menu Audio", remember = true)
                else -> flashMessage("Son : format ${audioCodecs(undecoded)} non lu par cet appareil", 5000)
            }
            return
        }
        // One entry per playable track, as (group, track index) pairs, so dialog rows map back to
        // overrides.
        val flat = groups.flatMap { g -> (0 until g.length).filter { g.isTrackSupported(it) }.map { g to it } }
        val labels = flat.mapIndexed { n, (g, j) ->
            val f = g.getTrackFormat(j)
            val name = f.label?.takeIf { it.isNotBlank() }
                ?: f.language?.let { Locale(it).getDisplayLanguage(Locale.FRENCH) }
                ?: "Piste ${n + 1}"
            "$name · ${(f.sampleMimeType ?: "?").removePrefix("audio/")}" +
                (if (f.channelCount > 0) " · ${f.channelCount} can." else "")
        }
        // -1 when nothing is selected, which leaves no row checked.
        val checked = flat.indexOfFirst { it.first.isTrackSelected(it.second) }
        val dlg = AlertDialog.Builder(this).setTitle("Pistes audio")
            .setSingleChoiceItems(labels.toTypedArray(), checked) { d, which ->
                val (g, j) = flat[which]
                // Choosing a row pins that exact track for the audio type.
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, j)).build()
                d.dismiss()
            }
            .setNegativeButton("Annuler", null)
        // The neutral button offers the FFmpeg switch, or a way back from it.
        if (audioMode == 0) {
            dlg.setNeutralButton("Son absent ?") { _, _ ->
                useSoftAudio("choix de l’utilisateur", remember = true)
            }
        } else {
            dlg.setNeutralButton("Son : décodeur de l’appareil") { _, _ ->
                prefs.edit().putBoolean("audio_soft", false).apply()
                // Clears the stored choice and rebuilds at the same position with device audio
                // decoders first.
                audioMode = 0
                curStart = p.currentMediaItemIndex
                curOffset = if (kind == "live") C.TIME_UNSET else p.currentPosition.coerceAtLeast(0)
                rebuild(soft = softDecoders)
            }
        }
        dlg.show()
    }

    // --- menu sous-titres : sélection directe ---

    private fun showSubtitleList() {
        val p = player ?: return
        val groups = p.currentTracks.groups.filter {
            it.type == C.TRACK_TYPE_TEXT && it.isSupported
        }
        val flat = groups.flatMap { g -> (0 until g.length).filter { g.isTrackSupported(it) }.map { g to it } }
        // Row 0 is "Désactivés", so subtitle track n sits at row n+1.
        val labels = mutableListOf<CharSequence>("Désactivés")
            .apply {
                flat.forEachIndexed { n, (g, j) ->
                    val f = g.getTrackFormat(j)
                    add(
                        f.label?.takeIf { it.isNotBlank() }
                            ?: f.language?.let { Locale(it).getDisplayLanguage(Locale.FRENCH) }
                            ?: "Piste ${n + 1}"
                    )
                }
            }
        val disabled = p.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        // Disabled checks row 0; enabled with nothing selected gives 1 + (-1) = 0 as well.
        val checked = if (disabled) 0 else 1 + flat.indexOfFirst { it.first.isTrackSelected(it.second) }
        AlertDialog.Builder(this)
            .setTitle("Sous-titres")
            .setSingleChoiceItems(labels.toTypedArray(), checked) { d, which ->
                val b = p.trackSelectionParameters.buildUpon()
                if (which == 0) {
                    // Choosing off clears text overrides and disables the type, which matches a
                    // later startPlayer with "subs" false.
                    b.clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                } else {
                    val (g, j) = flat[which - 1]
                    b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, j))
                }
                p.trackSelectionParameters = b.build()
                // The stored preference follows the choice, so rebuilt players and later sessions
                // open with the same state.
                prefs.edit().putBoolean("subs", which != 0).apply()
                btnSubs.alpha = if (which != 0) 1f else 0.55f
                d.dismiss()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    // --- cycles de pistes ---

    private fun cycleAudio() {
        val p = player ?: return
        val groups = p.currentTracks.groups.filter {
            it.type == C.TRACK_TYPE_AUDIO && it.isSupported
        }
        // Fewer than two playable groups only shows a message.
        if (groups.size < 2) {
            flashMessage(if (groups.isEmpty()) "Aucune piste audio" else "Une seule piste audio : " + trackLabel(groups[0], 0), 2500)
            return
        }
        // Wraps from the last group to the first; with nothing selected, -1 + 1 gives the first
        // group.
        val next = (groups.indexOfFirst { it.isSelected } + 1) % groups.size
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setMaxAudioChannelCount(8)
            .setOverrideForType(TrackSelectionOverride(groups[next].mediaTrackGroup, 0)).build()
        val f = groups[next].getTrackFormat(0)
        val codec = (f.sampleMimeType ?: "").removePrefix("audio/")
        flashMessage("Audio ${next + 1}/${groups.size} : ${trackLabel(groups[next], next)} · $codec ${if (f.channelCount > 0) "${f.channelCount}ch" else ""}", 3000)
    }

    private fun cycleFormat() {
        // Cycles 0, 1, 2, 0; the index is stored so mobile sessions reopen with it, while TV
        // starts at 0.
        formatIdx = (formatIdx + 1) % formats.size
        view.resizeMode = formats[formatIdx]
        prefs.edit().putInt("format", formatIdx).apply()
        flashMessage("Format : ${formatNames[formatIdx]}", 1500)
    }

    private fun toggleOrientation() {
        // Switches to the other orientation while still following the sensor within it.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        requestedOrientation = if (landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    // --- image dans l'image ---

    private fun isInPip() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode

    private fun enterPip() {
        // Same API 26 and system feature check as the button visibility in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            flashMessage("Image dans l’image indisponible sur cet appareil")
            return
        }
        try {
            // 16:9 window; an exception from the system becomes a message.
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
        } catch (_: Exception) {
            flashMessage("Image dans l’image indisponible")
        }
    }

    /**
     * Only on mobile, only while playing, and not when already in PiP.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Home: enter PiP instead of stopping (playback survives the shrink)
        if (!isTv && player?.isPlaying == true && !isInPip()) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            // fenêtre réduite : on cache tout l'overlay
            view.useController = false
            tools.visibility = View.GONE
            back.visibility = View.GONE
            banner.visibility = View.GONE
            stats.visibility = View.GONE
        } else {
            // Tools and back come back with the next controller visibility change; the stats
            // overlay comes back here if it was on.
            view.useController = true
            if (statsOn) stats.visibility = View.VISIBLE
        }
    }

    // --- événements vers MainActivity ---

    private fun emitFor(id: String, sec: Long, dur: Long, finished: Boolean) {
        // Positions and durations are in seconds; fin marks the media as watched.
        MainActivity.sendEvent(
            JSONObject().put("type", "progress").put("id", id).put("sec", sec)
                .put("dur", dur).put("fin", finished).toString()
        )
    }

    private fun emitProgress() {
        val p = player ?: return
        // Live playback reports no progress.
        if (kind == "live") return
        val id = p.currentMediaItem?.mediaId ?: return
        lastId = id
        // Example: with serverOffsetSec 1200 and a player position of 65000 ms, 1265 is reported.
        lastPos = p.currentPosition / 1000 + serverOffsetSec     // position dans le fichier réel
        // Durée attendue en priorité, sinon celle du lecteur
        lastDur = when {
            // A payload duration wins over the player's, and 0 is sent when neither is known.
            expectedDurSec > 0 -> expectedDurSec
            p.duration != C.TIME_UNSET -> p.duration / 1000 + serverOffsetSec
            else -> 0L
        }
        emitFor(id, lastPos, lastDur, false)
    }

    // --- télécommande ---

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Checks run in order, and the first match consumes the event.
        val p = player
        // Panneau des chaînes ouvert : les flèches parcourent la liste, Retour le ferme.
        if (chanPanel?.visibility == View.VISIBLE) {
            // While the channel panel is open, Back closes it on key down and the matching key up
            // is consumed too; other keys go to the list.
            if (e.keyCode == KeyEvent.KEYCODE_BACK) {
                if (e.action == KeyEvent.ACTION_DOWN) hideChannels()
                return true
            }
            return super.dispatchKeyEvent(e)
        }
        // Relâche d'une flèche pendant un séek différé.
        if (e.action == KeyEvent.ACTION_UP && seekTarget >= 0 &&
            (e.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        ) {
            // Après un maintien, le séek part tout de suite ; un appui bref garde sa temporisation.
            if (e.repeatCount > 0 || SystemClock.uptimeMillis() - seekHoldStart > 500) {
                // A hold (key repeats, or more than 500 ms since the sequence began) seeks at once
                // on release; a short tap keeps its 350 ms timer. Either way the key up is
                // consumed.
                handler.removeCallbacks(applySeek)
                applySeek.run()
            }
            return true
        }
        if (p != null && e.action == KeyEvent.ACTION_DOWN) {
            val code = e.keyCode
            // Tout appui (sauf Retour) prolonge l'affichage de la barre déjà visible.
            val visAtPress = view.isControllerFullyVisible
            // visAtPress is read before this call so later checks see the bar's state at the
            // moment of the press.
            if (visAtPress && code != KeyEvent.KEYCODE_BACK) view.showController()
            if (code == KeyEvent.KEYCODE_CAPTIONS) {
                showSubtitleList()
                return true
            }
            if (code == KeyEvent.KEYCODE_INFO) {
                toggleStats()
                return true
            }
            // Live, barre masquée : haut/bas zappent, OK ou gauche ouvre les chaînes, droite la barre.
            if (kind == "live" && !visAtPress) {
                // Up and channel up go to the next item, down and channel down to the previous
                // one.
                if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) {
                    p.seekToNextMediaItem()
                    return true
                }
                if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    p.seekToPreviousMediaItem()
                    return true
                }
                // Centre, Enter or Left open the panel only when it exists, that is for live lists
                // of more than one channel.
                if (chanPanel != null &&
                    (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER ||
                        code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_DPAD_LEFT)
                ) {
                    showChannels()
                    return true
                }
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    view.showController()
                    return true
                }
            }
            // Hors live : gauche/droite avancent par paliers, barre masquée ou barre de
            // progression sélectionnée.
            val progressFocused = !visAtPress ||
                view.findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.hasFocus() == true
            // Left and right step-seek on-demand media when the bar is hidden or its progress bar
            // has focus; otherwise they move focus inside the bar.
            if (kind != "live" && progressFocused &&
                (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
            ) {
                stepSeek(p, if (code == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1, e.repeatCount)
                return true
            }
            // OK avec barre masquée : le premier appui affiche seulement la barre.
            if (!visAtPress && (code == KeyEvent.KEYCODE_DPAD_CENTER ||
                    code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER)
            ) {
                // The first OK only shows the bar; a later OK reaches the controls.
                view.showController()
                return true
            }
            // Retour ferme la barre si elle est là, sinon laisse l'activité se fermer.
            if (code == KeyEvent.KEYCODE_BACK && visAtPress) {
                // With the bar hidden, Back falls through and closes the activity.
                view.hideController()
                return true
            }
        }
        // Key up events and any keys not handled above get the default handling.
        return super.dispatchKeyEvent(e)
    }

    // --- plein écran immersif ---

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplied each time the window regains focus, because dialogs and system UI can
            // clear these flags.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
    }

    override fun onStop() {
        super.onStop()
        // Progression enregistrée ; pause hors PiP ; la fenêtre PiP fermée termine l'activité.
        emitProgress()
        // Progress is saved first; outside PiP playback pauses, and stopping while in PiP means
        // the window was closed, so the activity finishes.
        if (!isInPip()) player?.pause()
        if (isInPip() && !isFinishing) finish()
    }

    override fun onDestroy() {
        // Runnables are cancelled first so the ticker and watchdog cannot use the player while it
        // is released.
        handler.removeCallbacksAndMessages(null)
        // The last report is sent while the player still exists.
        emitProgress()
        // Tells the hub that playback stopped; in classic mode this returns early.
        reportHubActivity(false)
        stopServerSession(hlsSession)
        hlsSession = null
        // Détache l'écouteur d'analyse avant de libérer le lecteur.
        player?.removeAnalyticsListener(analytics)
        // After release the field is cleared so any late callback finds no player.
        player?.release()
        player = null
        // The "closed" event is sent last, after the final progress report.
        MainActivity.sendEvent(JSONObject().put("type", "closed").toString())
        super.onDestroy()
    }

    /**
     * Converts dp to pixels by truncating v × density; for example, 18 dp at density 2.625 gives
     * 47 px.
     */
    private fun dp(d: Float, v: Int) = (v * d).toInt()
}
