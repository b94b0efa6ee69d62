/*
 * Runs PlayerActivity end to end against the provider stub. The tests cover the catalogue relayed
 * with the account, a film resumed at its offset and played to the end, a series season that
 * continues into the next episode, live zapping, and catch-up. Each test waits on real playback
 * with until, then checks the URL built, the player state and the progress or switch events
 * reported.
 */
package be.pellatia.iptv;

import static be.pellatia.iptv.TestApp.body;
import static be.pellatia.iptv.TestApp.bridge;
import static be.pellatia.iptv.TestApp.events;
import static be.pellatia.iptv.TestApp.idle;
import static be.pellatia.iptv.TestApp.request;
import static be.pellatia.iptv.TestApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.TextView;
import androidx.media3.common.Player;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends PlaybackTest {
    @Test
    public void catalogueCallsReachTheProviderWithTheAccount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("{\"ok\":true}", body(request(main, "https://exio.local/api/login?user=demo&pass=exio-demo")));
        assertFalse(bridge(main).locked());
        WebResourceResponse r = request(main, "https://exio.local/player_api.php?action=get_vod_streams&category_id=10");
        assertEquals(200, r.getStatusCode());
        assertTrue(body(r).contains("\"name\":\"Le Grand Départ\""));

        // Only the stored password changes, so the next relayed call carries a wrong one; the
        // provider's 401 and its body come back through Api unchanged.
        Api.INSTANCE.setPass("faux");
        r = request(main, "https://exio.local/player_api.php?action=get_vod_streams&category_id=10");
        assertEquals(401, r.getStatusCode());
        assertEquals("{\"user_info\":{\"auth\":0}}", body(r));
    }

    @Test
    public void filmStartsAtItsOffsetAndEndsWatched() throws Exception {
        Intent i = play("{\"kind\":\"movie\",\"id\":\"1001\",\"ext\":\"mp4\",\"title\":\"Le Grand Départ\",\"offset\":30,\"dur\":40}");
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).create();
        PlayerActivity a = c.get();
        // Paused between create and start so that the ready position can be read exactly: the
        // offset of 30 seconds gives 30 000 ms before play resumes.
        player(a).pause();
        c.start().resume().visible();
        assertEquals("Le Grand Départ", ((TextView) a.findViewById(R.id.banner)).getText().toString());
        // Movie URLs are the base, then the account, then the id with its extension.
        assertEquals("http://localhost:8080/movie/abonne/s3cret/1001.mp4", uri(a));
        until(() -> player(a).getPlaybackState() == Player.STATE_READY);
        assertEquals(30_000, player(a).getCurrentPosition());
        assertEquals(40_000, player(a).getDuration());
        player(a).play();
        // Playing to the end of the 40 seconds finishes the activity, and the last progress
        // reports 40 of 40 with fin set.
        until(a::isFinishing);
        assertEquals("{\"type\":\"progress\",\"id\":\"1001\",\"sec\":40,\"dur\":40,\"fin\":true}", lastOf("progress").toString());
    }

    @Test
    public void seriesSeasonPlaysOnAndMarksTheEndedEpisode() throws Exception {
        Intent i = play("{\"kind\":\"series\",\"list\":[{\"id\":\"50101\",\"ext\":\"mp4\",\"title\":\"Enquêtes du Nord\",\"sub\":\"S1E1\"},"
                + "{\"id\":\"50102\",\"ext\":\"mp4\",\"title\":\"Enquêtes du Nord\",\"sub\":\"S1E2\"}],\"index\":0}");
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        // The season plays on by itself: the switch to the second episode is awaited, and the
        // first episode's progress is marked finished.
        until(() -> switchedTo("50102"));
        assertEquals(1, player(a).getCurrentMediaItemIndex());
        JSONObject first = events().stream().filter(e -> e.optString("id").equals("50101") && e.optString("type").equals("progress")).findFirst().get();
        assertTrue(first.optBoolean("fin"));
    }

    @Test
    public void liveZapsUpWithTheBarHiddenAndShowsTheChannelPanelButton() throws Exception {
        Intent i = play("{\"kind\":\"live\",\"list\":[{\"id\":\"101\",\"title\":\"Info 24\"},{\"id\":\"102\",\"title\":\"Monde Direct\"}],\"index\":0}");
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        // Live playback shows the channel panel button.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_channels).getVisibility());
        assertEquals("http://localhost:8080/live/abonne/s3cret/101.ts", uri(a));
        ((androidx.media3.ui.PlayerView) a.findViewById(R.id.player_view)).hideController();
        idle();
        assertEquals(0, player(a).getCurrentMediaItemIndex());
        // With the bar hidden, Up is consumed and moves playback from the first channel to the
        // second.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        until(() -> switchedTo("102"));
        assertEquals(1, player(a).getCurrentMediaItemIndex());
    }

    @Test
    public void catchUpPlaysTheTimeshiftOfThePastProgramme() throws Exception {
        Intent i = play("{\"kind\":\"catchup\",\"id\":\"101_202612152030_1\",\"ext\":\"ts\",\"title\":\"Le débat\",\"sub\":\"Info 24\"}");
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        // The catch-up id is split on underscores: the trailing 1 becomes the segment before the
        // start time, the time digits a date and time segment, and the leading 101 the file name.
        assertEquals("http://localhost:8080/timeshift/abonne/s3cret/1/2026-12-15:20-30/101.ts", uri(a));
        player(a).seekTo(50_000);
        until(a::isFinishing);
        // Seeking near the end lets playback finish quickly; the reported duration is 60 seconds
        // though the payload gives none.
        assertEquals(60, lastOf("progress").optLong("dur"));
        assertTrue(lastOf("progress").optBoolean("fin"));
    }
}
