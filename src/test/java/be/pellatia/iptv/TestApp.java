package be.pellatia.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Aides des tests : la WebView de MainActivity, ses requêtes et les scripts qu'elle reçoit. */
final class TestApp {
    private TestApp() {}

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("Android");
    }

    /** Une requête GET comme la WebView la fait. */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceResponse request(MainActivity a, String url) {
        return shadowOf(web(a)).getWebViewClient().shouldInterceptRequest(web(a), get(url));
    }

    static String body(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fait avancer l'horloge (et le lecteur) jusqu'à ce que cond soit vrai, 60 s réelles au plus. */
    static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("délai dépassé");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** Champ privé (état interne de PlayerActivity). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Les événements reçus par la page (window.nativeEvent), dans l'ordre. */
    static List<JSONObject> events() {
        String p = "window.nativeEvent&&window.nativeEvent(";
        List<JSONObject> out = new ArrayList<>();
        try {
            for (String s : new ArrayList<>(Scripts.all)) {
                if (s.startsWith(p)) out.add(new JSONObject(new JSONObject("{\"v\":" + s.substring(p.length(), s.length() - 1) + "}").getString("v")));
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    static void lock() {
        Api.INSTANCE.setBase("");
        Api.INSTANCE.setUser("");
        Api.INSTANCE.setPass("");
    }

    /** Garde tous les scripts évalués (l'ombre de Robolectric ne garde que le dernier). */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> all = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            all.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
