/*
 * Starts MainActivity under Robolectric with a shadow that logs every evaluated script, then
 * checks how the activity and its bridge serve the page. The tests cover loading through Api, the
 * user-agent mark for each device type, the Back sequence, text entry on TV, external links, the
 * page's alert and confirm, and events queued while paused. The page's replies to evaluated
 * scripts are simulated by calling the captured callback with the JSON-encoded string the page
 * would return.
 */
package be.pellatia.iptv;

import static be.pellatia.iptv.TestApp.body;
import static be.pellatia.iptv.TestApp.bridge;
import static be.pellatia.iptv.TestApp.get;
import static be.pellatia.iptv.TestApp.idle;
import static be.pellatia.iptv.TestApp.request;
import static be.pellatia.iptv.TestApp.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.Scripts.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        // Api keeps the account in one process-wide object and the script log is static, so both
        // are reset before every test; otherwise one test's login or scripts would show up in the
        // next.
        TestApp.lock();
        TestApp.Scripts.all.clear();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity startTv() {
        UiModeManager m = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // The mode is set before the activity is built so that it is created already in television
        // mode.
        shadowOf(m).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        return start();
    }

    private static String last(MainActivity a) {
        // May be null when nothing was evaluated, which is why one check wraps it in
        // String.valueOf.
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }

    @Test
    public void startShowsThePageServedByApi() throws Exception {
        MainActivity a = start();
        assertEquals("https://exio.local/", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getUserAgentString().endsWith(" EXioIPTV-Mobile"));
        assertEquals("1.0", bridge(a).version());
        assertTrue(bridge(a).locked());

        // Goes through Api with the activity as context; the root is answered with index.html as
        // text/html.
        WebResourceResponse page = request(a, "https://exio.local/");
        assertEquals("text/html", page.getMimeType());
        String html = body(page);
        assertTrue(html.contains("app.js") && html.contains("style.css"));
        assertTrue(body(request(a, "https://exio.local/app.js")).contains("window.nativeBack"));
        assertEquals("text/css", request(a, "https://exio.local/style.css").getMimeType());
    }

    @Test
    public void tvStartMarksTheUserAgent() {
        MainActivity a = startTv();
        assertTrue(web(a).getSettings().getUserAgentString().endsWith(" EXioIPTV-TV"));
        assertTrue(bridge(a).isTv());
    }

    @Test
    public void apiRefusesWhatItCannotServe() throws Exception {
        MainActivity a = start();
        // A missing asset gives 404, a foreign host null so the WebView loads it itself, and the
        // provider 401 before any login; each failing login (wrong password, unknown user, empty
        // password, empty user) still returns ok false with an error text.
        assertEquals(404, request(a, "https://exio.local/absent.js").getStatusCode());
        assertNull(request(a, "https://example.org/"));
        assertEquals(401, request(a, "https://exio.local/player_api.php?action=get_live_categories").getStatusCode());
        for (String q : new String[] {"user=demo&pass=faux", "user=inconnu&pass=exio-demo", "user=demo&pass=", "user=&pass=exio-demo"}) {
            String r = body(request(a, "https://exio.local/api/login?" + q));
            assertTrue(q + " : " + r, r.startsWith("{\"ok\":false,\"error\":\""));
        }
        // Failed logins leave the account empty.
        assertTrue(bridge(a).locked());
    }

    @Test
    public void backLeavesThePageThenQuitsOnSecondPress() {
        MainActivity a = start();
        a.onBackPressed();
        // The page answers the back query with a JSON string; "1" means the page handled Back
        // itself, so there is no toast and no exit.
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(a.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        a.onBackPressed();
        // With "0" a first press only shows the toast; a second press answered the same way
        // finishes the activity.
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertFalse(a.isFinishing());
        assertEquals("Appuyez encore sur Retour pour quitter", ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(a.isFinishing());
    }

    @Test
    public void tvOkOnAFieldOpensTheEditorButAHeldKeyDoesNot() {
        MainActivity a = startTv();
        bridge(a).editFocus(true);
        // A down event with repeat count 1 is a held key: both events are consumed but no editor
        // opens, and only a fresh press and release calls nativeEditOpen.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1)));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertFalse(String.valueOf(last(a)).contains("nativeEditOpen"));

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("window.nativeEditOpen&&window.nativeEditOpen()", last(a));
    }

    @Test
    public void editDialogStreamsTypingAndSendsTheText() {
        MainActivity a = startTv();
        // Arguments are the field id, the dialog title, the current text and whether the field is
        // secret.
        bridge(a).editText("login", "Identifiant", "ab", false);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Identifiant", shadowOf(d).getTitle().toString());
        EditText input = (EditText) shadowOf(d).getView();
        input.append("c");
        // Each keystroke is forwarded at once: appending "c" to "ab" sends the id, the text before
        // the change, the positions 2 and 2 at its end, and the inserted "c".
        assertEquals("window.nativeAutoUpdate&&window.nativeAutoUpdate(\"login\",\"ab\",2,2,\"c\")", last(a));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button sends the whole final text in one call.
        assertEquals("window.nativeEditDone&&window.nativeEditDone(\"login\",\"abc\")", last(a));

        bridge(a).editText("password", "Mot de passe", "", true);
        idle();
        EditText secret = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        secret.append("x");
        // A secret field streams nothing to the page while typing.
        assertFalse(last(a).contains("nativeAutoUpdate"));
    }

    @Test
    public void keyboardUsesTheDialogOnceItIsPreferred() {
        MainActivity a = startTv();
        // With the "fenetre" flag set in the "saisie" preferences, keyboard opens the dialog
        // prefilled with the current value.
        a.getSharedPreferences("saisie", Context.MODE_PRIVATE).edit().putBoolean("fenetre", true).apply();
        bridge(a).keyboard("login", "Identifiant", "demo", false);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("demo", ((EditText) shadowOf(d).getView()).getText().toString());
    }

    @Test
    public void openUrlOpensOnlyHttpsYoutube() {
        MainActivity a = start();
        // Plain http and other hosts are both ignored; only the https YouTube address starts a
        // VIEW intent, carrying the address unchanged.
        bridge(a).openUrl("http://www.youtube.com/watch?v=abc");
        bridge(a).openUrl("https://example.org/watch?v=abc");
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        bridge(a).openUrl("https://www.youtube.com/watch?v=abc");
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.youtube.com/watch?v=abc", i.getDataString());
    }

    @Test
    public void linksToOtherHostsLeaveTheWebView() {
        MainActivity a = start();
        WebView w = web(a);
        // Same-host navigation returns false and stays in the WebView; another host returns true
        // and is handed to an external activity with the same address.
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, get("https://exio.local/autre")));
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, get("https://example.org/")));
        assertEquals("https://example.org/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        MainActivity a = start();
        AtomicReference<Boolean> answer = new AtomicReference<>();
        JsResult alert = new JsResult(r -> answer.set(r.getResult()));
        // The alert is shown as a dialog with the page's message, and its positive button confirms
        // the JsResult, whose listener then receives true.
        assertTrue(shadowOf(web(a)).getWebChromeClient().onJsAlert(web(a), "https://exio.local/", "Erreur", alert));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Erreur", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Boolean.TRUE, answer.get());

        JsResult confirm = new JsResult(r -> { });
        shadowOf(web(a)).getWebChromeClient().onJsConfirm(web(a), "https://exio.local/", "Reprendre à 1:40 ?", confirm);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reprendre à 1:40 ?", shadowOf(d).getMessage().toString());
        // The negative button of a confirm cancels the result.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void eventsQueuedWhilePausedArriveInOrderOnResume() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.pause();
        // Events sent while paused are not evaluated; on resume they arrive in send order, each
        // JSON text escaped into a JavaScript string passed to window.nativeEvent.
        MainActivity.Companion.sendEvent("{\"type\":\"switch\",\"id\":\"1\"}");
        MainActivity.Companion.sendEvent("{\"type\":\"closed\"}");
        idle();
        assertTrue(TestApp.Scripts.all.stream().noneMatch(s -> s.contains("nativeEvent")));
        c.resume();
        idle();
        assertEquals(java.util.Arrays.asList(
                "window.nativeEvent&&window.nativeEvent(\"{\\\"type\\\":\\\"switch\\\",\\\"id\\\":\\\"1\\\"}\")",
                "window.nativeEvent&&window.nativeEvent(\"{\\\"type\\\":\\\"closed\\\"}\")"),
                TestApp.Scripts.all.stream().filter(s -> s.contains("nativeEvent")).collect(java.util.stream.Collectors.toList()));
    }
}
