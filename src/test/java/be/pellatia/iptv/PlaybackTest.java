/*
 * Shared base for the playback tests: one provider stub serving a TSV catalogue runs for each test
 * class, on the port of the account that the vault login opens. Each test first resets the account
 * and the script log. play performs that login and a bridge play call, then returns the Intent for
 * PlayerActivity. The other helpers read the player from the activity and search the recorded
 * events.
 */
package be.pellatia.iptv;

import static be.pellatia.iptv.TestApp.body;
import static be.pellatia.iptv.TestApp.bridge;
import static be.pellatia.iptv.TestApp.events;
import static be.pellatia.iptv.TestApp.field;
import static be.pellatia.iptv.TestApp.idle;
import static be.pellatia.iptv.TestApp.request;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.media3.exoplayer.ExoPlayer;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import stubs.ProviderStub;

/** Lecture contre le fournisseur de remplacement, sur le port du compte du coffre. */
@Config(shadows = TestApp.Scripts.class)
public abstract class PlaybackTest {
    private static ProviderStub provider;

    @BeforeClass
    public static void startProvider() throws Exception {
        provider = new ProviderStub(8080, Path.of("stubs/catalogue.tsv"));
    }

    @AfterClass
    public static void stopProvider() {
        provider.stop();
    }

    @Before
    public void setUp() {
        TestApp.lock();
        TestApp.Scripts.all.clear();
    }

    /** Connexion par le coffre, puis Bridge.play : l'Intent que MainActivity lance. */
    static Intent play(String payload) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fails the test at once if the vault login does not succeed.
        assertEquals("{\"ok\":true}", body(request(main, "https://exio.local/api/login?user=demo&pass=exio-demo")));
        bridge(main).play(payload);
        idle();
        // Null when play started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    static ExoPlayer player(PlayerActivity a) {
        return field(a, "player");
    }

    static String uri(PlayerActivity a) {
        return player(a).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    static JSONObject lastOf(String type) {
        List<JSONObject> e = events();
        // Scans from the end so that the most recent event of that type wins; null if there is
        // none.
        for (int i = e.size() - 1; i >= 0; i--) if (e.get(i).optString("type").equals(type)) return e.get(i);
        return null;
    }

    static boolean switchedTo(String id) {
        JSONObject s = lastOf("switch");
        // False while no switch event has been recorded.
        return s != null && id.equals(s.optString("id"));
    }
}
