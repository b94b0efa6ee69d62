/*
 * Exercises the player's controls and fallbacks against the provider stub and, in one test, a hub
 * stub. The tests cover picture format, the subtitle and audio menus, the info report, seeking
 * with the bar hidden, Back, live retries, the HLS to TS fallback and connect mode. Choices are
 * kept in the player preferences. The tests read those preferences directly or set them beforehand
 * to pick a variant, such as hls_<id> to ask for the m3u8 form of a live channel.
 */
package be.pellatia.iptv;

import static be.pellatia.iptv.TestApp.events;
import static be.pellatia.iptv.TestApp.field;
import static be.pellatia.iptv.TestApp.idle;
import static be.pellatia.iptv.TestApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.HubStub;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest extends PlaybackTest {
    /**
     * No offset, so playback starts at zero; the film lasts 40 seconds.
     */
    private static final String FILM = "{\"kind\":\"movie\",\"id\":\"1001\",\"ext\":\"mp4\",\"title\":\"Le Grand Départ\",\"dur\":40}";
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    /** Le lecteur démarré en pause et prêt : la position ne bouge que par les commandes. */
    private static ActivityController<PlayerActivity> paused(Intent i) {
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).create();
        // Pausing before start means the player never runs freely, and waiting for ready lets
        // position checks compare exact values.
        player(c.get()).pause();
        c.start().resume().visible();
        until(() -> player(c.get()).getPlaybackState() == Player.STATE_READY);
        return c;
    }

    private static String message(PlayerActivity a) {
        return ((TextView) a.findViewById(R.id.message)).getText().toString();
    }

    private static PlayerView view(PlayerActivity a) {
        return a.findViewById(R.id.player_view);
    }

    private static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void formatCyclesAndIsKeptOnMobileButStartsFittedOnTv() throws Exception {
        Intent i = play(FILM);
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        // Format cycles through fit, zoom and stretched. The stretched choice is stored as 2, and
        // a new activity on a phone starts with it, while on TV it starts fitted despite the
        // stored value.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view(a).getResizeMode());
        a.findViewById(R.id.btn_format).performClick();
        assertEquals("Format : Zoom (recadré)", message(a));
        a.findViewById(R.id.btn_format).performClick();
        assertEquals("Format : Étiré", message(a));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view(a).getResizeMode());
        assertEquals(2, prefs().getInt("format", 0));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view(Robolectric.buildActivity(PlayerActivity.class, i).setup().get()).getResizeMode());

        shadowOf((UiModeManager) a.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view(Robolectric.buildActivity(PlayerActivity.class, i).setup().get()).getResizeMode());
    }

    @Test
    public void subtitleMenuListsTheLiveHlsTrackAndKeepsTheChoice() throws Exception {
        // The stored hls flag makes the live URL end in m3u8 instead of ts.
        prefs().edit().putBoolean("hls_101", true).apply();
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, play("{\"kind\":\"live\",\"list\":[{\"id\":\"101\",\"title\":\"Info 24\"}]}")).setup().get();
        assertTrue(uri(a).endsWith("/live/abonne/s3cret/101.m3u8"));
        until(() -> player(a).getCurrentTracks().containsType(C.TRACK_TYPE_TEXT));
        View subs = a.findViewById(R.id.btn_subs);
        subs.performClick();
        AlertDialog d = dialog();
        // Item 0 turns subtitles off and item 1 is the stream's French track; choosing it stores
        // subs, shows the button at full opacity and enables text tracks.
        assertEquals("Français", d.getListView().getAdapter().getItem(1).toString());
        shadowOf(d).clickOnItem(1);
        assertTrue(prefs().getBoolean("subs", false));
        assertEquals(1f, subs.getAlpha(), 0f);
        assertFalse(player(a).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));

        subs.performClick();
        // Choosing off stores false, dims the button to 0.55 and disables text tracks again.
        shadowOf(dialog()).clickOnItem(0);
        assertFalse(prefs().getBoolean("subs", true));
        assertEquals(0.55f, subs.getAlpha(), 0f);
        assertTrue(player(a).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void audioMenuSwitchesToFfmpegForUnreadSoundAndBack() throws Exception {
        prefs().edit().putBoolean("hls_101", true).apply();
        PlayerActivity live = Robolectric.buildActivity(PlayerActivity.class, play("{\"kind\":\"live\",\"list\":[{\"id\":\"101\",\"title\":\"Info 24\"}]}")).setup().get();
        until(() -> player(live).getCurrentTracks().containsType(C.TRACK_TYPE_AUDIO));
        // On this live stream the audio button opens no menu: it stores audio_soft, shows a
        // message and puts the FFmpeg renderer ahead of MediaCodec.
        live.findViewById(R.id.btn_audio).performClick();
        idle();
        assertTrue(prefs().getBoolean("audio_soft", false));
        assertEquals("Adaptation du son…", message(live));
        assertEquals(List.of("FfmpegAudioRenderer", "MediaCodecAudioRenderer"), audioRenderers(live));

        PlayerActivity film = paused(play(FILM)).get();
        until(() -> player(film).getCurrentTracks().isTypeSupported(C.TRACK_TYPE_AUDIO));
        film.findViewById(R.id.btn_audio).performClick();
        AlertDialog d = dialog();
        // The film's only sound track is listed with a label containing raw; the neutral button
        // clears audio_soft and puts MediaCodec first again.
        assertEquals(1, d.getListView().getAdapter().getCount());
        assertTrue(d.getListView().getAdapter().getItem(0).toString().contains("raw"));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(prefs().getBoolean("audio_soft", true));
        assertEquals(List.of("MediaCodecAudioRenderer", "FfmpegAudioRenderer"), audioRenderers(film));
    }

    /** Moteurs de rendu audio du lecteur, dans l'ordre où ils sont essayés. */
    private static List<String> audioRenderers(PlayerActivity a) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < player(a).getRendererCount(); i++) {
            if (player(a).getRendererType(i) == C.TRACK_TYPE_AUDIO) names.add(player(a).getRenderer(i).getName());
        }
        return names;
    }

    @Test
    public void infoKeyTogglesTheReportAndAClickCopiesIt() throws Exception {
        PlayerActivity a = paused(play(FILM)).get();
        TextView stats = a.findViewById(R.id.stats);
        // The info key toggles the report, which starts with the app name and version; clicking it
        // copies the report, including the playback kind, and confirms with a message.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO)));
        assertEquals(View.VISIBLE, stats.getVisibility());
        assertTrue(stats.getText().toString().startsWith("EXio IPTV 1.0"));
        stats.performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("Lecture : movie"));
        assertEquals("Rapport copié", message(a));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
        assertEquals(View.GONE, stats.getVisibility());
    }

    @Test
    public void rightArrowWithTheBarHiddenStepsTenSecondsThenSeeks() throws Exception {
        PlayerActivity a = paused(play(FILM)).get();
        view(a).hideController();
        idle();
        // With the bar hidden, Right is consumed and only shows the target, 10 seconds ahead of 0
        // out of 0:40; the seek itself waits until the main looper has advanced 400 ms.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals("⏩  0:10 / 0:40", message(a));
        assertEquals(0, player(a).getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(10_000, player(a).getCurrentPosition());
    }

    @Test
    public void backHidesTheBarThenClosesAfterTheLastProgress() throws Exception {
        ActivityController<PlayerActivity> c = paused(play(FILM));
        PlayerActivity a = c.get();
        view(a).showController();
        until(() -> view(a).isControllerFullyVisible());
        // The first Back only hides the visible bar; a second full press finishes the activity.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertFalse(view(a).isControllerFullyVisible());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        idle();
        // After destruction the last two events are the film's progress, then closed.
        List<JSONObject> e = events();
        assertEquals("closed", e.get(e.size() - 1).optString("type"));
        assertEquals("progress", e.get(e.size() - 2).optString("type"));
        assertEquals("1001", e.get(e.size() - 2).optString("id"));
    }

    @Test
    public void liveStreamThatEndsIsRetriedThenGivenUp() throws Exception {
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, play("{\"kind\":\"live\",\"list\":[{\"id\":\"103\",\"title\":\"Météo Continue\"}]}")).setup().get();
        // Stream 103 of the stub ends; the player shows that it is reconnecting, retries, and
        // gives up with a message once retries reaches 6.
        until(() -> message(a).equals("Reconnexion…"));
        until(() -> message(a).equals("Flux interrompu : essayez une autre chaîne"));
        assertEquals(6, (int) field(a, "retries"));
    }

    @Test
    public void hlsChannelThatFailsBeforePlayingGoesBackToTsAndIsForgotten() throws Exception {
        prefs().edit().putBoolean("hls_102", true).apply();
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, play("{\"kind\":\"live\",\"list\":[{\"id\":\"102\",\"title\":\"Monde Direct\"}]}")).setup().get();
        assertTrue(uri(a).endsWith("/102.m3u8"));
        // A channel that fails in HLS before playing has its hls flag removed and is reloaded as
        // TS; the counter stays 0, so this fallback is not counted as a retry.
        until(() -> !prefs().contains("hls_102"));
        assertTrue(uri(a).endsWith("/live/abonne/s3cret/102.ts"));
        until(() -> player(a).getPlaybackState() == Player.STATE_READY);
        assertEquals(0, (int) field(a, "retries"));
    }

    @Test
    public void connectModeConvertsUnreadSoundOnTheHubAndReportsPresence() throws Exception {
        // Port 0 lets the stub pick a free port, read back with port(); the same cookie is given
        // to the player as an extra.
        HubStub hub = new HubStub(0, "exio_hub=j3t0n", Path.of("stubs/catalogue.tsv"));
        try {
            String base = "http://localhost:" + hub.port();
            Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                    .putExtra("connect_mode", true).putExtra("base", base).putExtra("hub_cookie", "exio_hub=j3t0n")
                    .putExtra("payload", "{\"kind\":\"movie\",\"id\":\"1002\",\"ext\":\"mkv\",\"title\":\"Nuit Blanche\"}");
            ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).setup();
            PlayerActivity a = c.get();
            // The mkv film ends up on an index.m3u8 from the hub with one session open, while
            // fallbackSource keeps the hub's direct stream address.
            until(() -> uri(a).endsWith("/index.m3u8"));
            assertEquals(1, hub.sessions());
            kotlin.Pair<Integer, MediaItem> source = field(a, "fallbackSource");
            assertEquals(base + "/stream?kind=movie&id=1002&ext=mkv", source.getSecond().localConfiguration.uri.toString());
            // Five seconds of looper time let the player report to the hub that it is playing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            until(() -> hub.activity().contains("\"playing\""));
            c.pause().stop().destroy();
            // Destroying the player closes the session and reports not playing with an empty
            // title.
            until(() -> hub.sessions() == 0 && hub.activity().equals("{\"playing\":false,\"title\":\"\"}"));
        } finally {
            // Runs even when an assertion fails, so the stub is always stopped.
            hub.stop();
        }
    }
}
