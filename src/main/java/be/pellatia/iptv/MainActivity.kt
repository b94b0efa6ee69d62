/*
 * Hosts the app's whole web UI in one WebView and links it to native Android features. onCreate
 * sets up the WebView, sends every resource request through Api.handle and exposes Bridge to page
 * scripts, whose calls hop to the UI thread to show the keyboard, open edit dialogs or start
 * PlayerActivity. Native code talks back by evaluating calls to optional window.native* hooks.
 * Events from other code wait in the companion queue and reach the page only while an instance is
 * resumed, so the lifecycle methods must keep current and resumed in step.
 */
package be.pellatia.iptv

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var web: WebView
    /**
     * Time in milliseconds of the last back press that did not exit; a second press within 2000 ms
     * of it finishes the activity.
     */
    private var lastBack = 0L
    /**
     * Set by an OK key down and consumed by the matching up, so an up with no down seen in the
     * edit state does not open an edit.
     */
    private var okDown = false
    private var tvDevice = false
    @Volatile private var editFocused = false
    /**
     * Non-null while an edit dialog is showing; it blocks a second dialog and lets OK keys pass
     * through to the dialog.
     */
    private var editDialog: AlertDialog? = null

    companion object {
        /**
         * Static, so events queued while no instance exists or while paused are kept until the
         * next flush.
         */
        private val pending = ConcurrentLinkedQueue<String>()
        @Volatile private var current: MainActivity? = null
        @Volatile private var resumed = false

        /**
         * Callable from any thread: the event is always queued first, and if no instance exists or
         * it is not resumed it simply waits.
         */
        fun sendEvent(json: String) {
            pending.add(json)
            current?.flush()
        }

        /**
         * JSONObject.quote turns id and value into JavaScript string literals, so quotes or
         * newlines cannot break the script; the && guard makes it a no-op when the page lacks the
         * hook.
         */
        private fun finishEdit(activity: MainActivity, id: String, value: String) {
            activity.web.evaluateJavascript(
                "window.nativeEditDone&&window.nativeEditDone(" + JSONObject.quote(id) +
                    "," + JSONObject.quote(value) + ")", null)
        }

        /**
         * True if any one of three checks holds: the UI mode is television, the leanback feature
         * exists, or the lowercased manufacturer, brand and model string contains one of the
         * listed names. Locale.ROOT keeps the match independent of the device language.
         */
        fun isTelevision(context: Context): Boolean {
            val m = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            val blob = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL)
                .lowercase(Locale.ROOT)
            return m.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                blob.contains("formuler") || blob.contains("z11 pro") || blob.contains("z10 pro")
        }
    }

    /**
     * Drains the queue inside web.post because evaluateJavascript must run on the UI thread.
     * Polling until empty also sends events added while the loop runs, in queue order. resumed is
     * checked only before posting.
     */
    private fun flush() {
        if (!resumed) return
        web.post {
            while (true) {
                val e = pending.poll() ?: break
                web.evaluateJavascript(
                    "window.nativeEvent&&window.nativeEvent(" + JSONObject.quote(e) + ")", null)
            }
        }
    }

    private val home = "https://exio.local/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        current = this
        // Falls back to an empty string if the package lookup throws or versionName is null.
        Api.version = try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }

        web = WebView(this)
        setContentView(web)

        web.setBackgroundColor(Color.parseColor("#181C27"))
        // Remote debugging of the page is enabled only on debuggable builds.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            // tvDevice is computed here because the user agent suffix depends on it; Api.ua keeps
            // the final string, which play() passes on to the player.
            tvDevice = isTelevision(this@MainActivity)
            userAgentString = userAgentString + if (tvDevice) " EXioIPTV-TV" else " EXioIPTV-Mobile"
            Api.ua = userAgentString
        }

        CookieManager.getInstance().setAcceptCookie(true)

        web.webChromeClient = ChromeClient()
        web.webViewClient = object : WebViewClient() {
            // Returning null from Api.handle lets the WebView load the request normally.
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? = Api.handle(applicationContext, request)

            // Links on the home host stay in the WebView, other http or https links go to an
            // external app, and every other scheme is blocked by returning true.
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                val url = request.url
                if (url.host == "exio.local") return false
                if (url.scheme == "https" || url.scheme == "http") {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, url))
                    } catch (e: Exception) { }
                    return true
                }
                return true
            }
        }
        // Page scripts reach Bridge as window.Android.
        web.addJavascriptInterface(Bridge(this), "Android")

        // Focusable in touch mode so D-pad and key events reach the page.
        web.isFocusable = true
        web.isFocusableInTouchMode = true
        web.requestFocus()
        web.loadUrl(home)
    }

    override fun onResume() {
        super.onResume()
        // Set before flush so queued events are delivered right away.
        resumed = true
        flush()
    }

    override fun onPause() {
        // Cleared before super so events arriving during the pause stay queued.
        resumed = false
        super.onPause()
    }

    override fun onDestroy() {
        // Cleared only if this is still the current instance, since a newer activity may already
        // have replaced it in onCreate.
        if (current === this) current = null
        super.onDestroy()
    }

    /**
     * On a TV, while the page reports a focused edit field and no dialog is open, OK and Enter
     * keys are consumed: a down with repeatCount 0 arms okDown and the later up calls
     * nativeEditOpen. Holding OK sends repeats with repeatCount above 0, which are swallowed, so
     * release opens the edit once. Every other key passes to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        if (tvDevice && editFocused && editDialog == null &&
            (code == KeyEvent.KEYCODE_DPAD_CENTER ||
             code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER)
        ) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.repeatCount == 0) okDown = true
            } else if (event.action == KeyEvent.ACTION_UP && okDown) {
                okDown = false
                web.evaluateJavascript("window.nativeEditOpen&&window.nativeEditOpen()", null)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * On API 30 and later with insets available it asks directly; otherwise it treats a visible
     * frame under 85% of the root height as an open keyboard. Example: root 1920, frame 1200, and
     * 1200 < 1632 gives true.
     */
    private fun imeVisible(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insets = web.rootWindowInsets
            if (insets != null) return insets.isVisible(WindowInsets.Type.ime())
        }
        val bounds = Rect()
        web.getWindowVisibleDisplayFrame(bounds)
        val h = web.rootView.height
        return h > 0 && bounds.height() < h * 0.85f
    }

    /**
     * Once "fenetre" is true it goes straight to the dialog. Otherwise it asks for the soft
     * keyboard on the WebView and checks again 700 ms later. If the keyboard is visible and
     * active, "clavier" is recorded. If not, and a keyboard was never seen, "fenetre" is saved so
     * later calls skip the attempt; either way the dialog is shown this time.
     */
    private fun openKeyboard(id: String, label: String, value: String, password: Boolean) {
        val prefs = getSharedPreferences("saisie", MODE_PRIVATE)
        if (prefs.getBoolean("fenetre", false)) {
            showEditDialog(id, label, value, password); return
        }
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        web.requestFocus()
        imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT)
        web.postDelayed({
            // Skipped if the activity is finishing or a dialog was opened in the meantime, for
            // example by Bridge.editText.
            if (isFinishing || editDialog != null) return@postDelayed
            if (imeVisible() && imm.isActive(web)) {
                prefs.edit().putBoolean("clavier", true).apply(); return@postDelayed
            }
            // No usable keyboard detected so far: fall back to the dialog from now on
            if (!prefs.getBoolean("clavier", false)) {
                prefs.edit().putBoolean("fenetre", true).apply()
                imm.hideSoftInputFromWindow(web.windowToken, 0)
            }
            showEditDialog(id, label, value, password)
        }, 700)
    }

    /**
     * At most one dialog at a time; the field is single-line, prefilled, with the cursor at the
     * end.
     */
    private fun showEditDialog(id: String, label: String, value: String, password: Boolean) {
        if (editDialog != null || isFinishing) return
        val input = EditText(this).apply {
            isSingleLine = true
            setText(value)
            setSelection(text.length)
            // Password fields mask the text; other fields turn off suggestions.
            inputType = if (password) InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            setPadding(48, 32, 48, 32)
            // The watcher gets the id already quoted as a JavaScript literal.
            addTextChangedListener(EditWatcher(password, this@MainActivity, JSONObject.quote(id)))
        }
        // OK sends the text through finishEdit; Annuler only dismisses, so the page is not told.
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(if (label.isBlank()) "Saisie" else label)
            .setView(input)
            .setPositiveButton("OK") { _, _ -> finishEdit(this, id, input.text.toString()) }
            .setNegativeButton("Annuler", null)
            .create()
        // Done, Go, Next or a hardware Enter key down commits the text and closes; other actions
        // return false so the EditText handles them.
        input.setOnEditorActionListener { _, action, event ->
            val ok = event?.action == KeyEvent.ACTION_DOWN &&
                (event.keyCode == KeyEvent.KEYCODE_ENTER ||
                 event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_GO ||
                action == EditorInfo.IME_ACTION_NEXT || ok) {
                finishEdit(this, id, input.text.toString())
                dialog.dismiss()
                true
            } else false
        }
        // Pinned to the top with an offset of 4% of screen height (1080 px gives y = 43) and asks
        // for the keyboard to stay visible.
        dialog.window?.run {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            setGravity(android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL)
            attributes = attributes.apply { y = (resources.displayMetrics.heightPixels * 0.04f).toInt() }
            setDimAmount(0.25f)
        }
        dialog.setOnShowListener {
            input.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Focuses the field, then asks for the keyboard 150 ms after the dialog appears.
            input.postDelayed({ imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT) }, 150)
        }
        // Any dismissal clears editDialog so a new dialog can open, resets okDown, and returns
        // focus to the WebView for the D-pad.
        dialog.setOnDismissListener {
            editDialog = null
            okDown = false
            web.requestFocus()
        }
        editDialog = dialog
        dialog.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The page gets the first chance: a truthy nativeBack yields '1'. The callback receives a
        // JSON-encoded string, hence contains("1"). Otherwise a press within 2000 ms of the last
        // one exits. Example: a press at 10000 shows the toast, and one at 11500 finishes; at
        // 12500 instead, the toast shows again and the timer restarts.
        web.evaluateJavascript(
            "(window.nativeBack&&window.nativeBack())?'1':'0'"
        ) { result ->
            if (result == null || !result.contains("1")) {
                val now = System.currentTimeMillis()
                if (now - lastBack < 2000) {
                    finish()
                } else {
                    lastBack = now
                    Toast.makeText(this, "Appuyez encore sur Retour pour quitter", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Page scripts call these methods on a background thread, so those that touch views use
     * runOnUiThread while plain getters return directly.
     */
    class Bridge(private val activity: MainActivity) {
        @JavascriptInterface
        fun isTv(): Boolean = isTelevision(activity)

        @JavascriptInterface
        fun version(): String = Api.version

        @JavascriptInterface
        fun showKeyboard() {
            activity.runOnUiThread {
                activity.web.requestFocus()
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
              // When showSoftInput returns false it falls back to a forced toggle.
              if (!imm.showSoftInput(activity.web, InputMethodManager.SHOW_IMPLICIT)) {
                @Suppress("DEPRECATION")
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }
            }
        }

        @JavascriptInterface
        fun editFocus(on: Boolean) {
            activity.editFocused = on
        }

        @JavascriptInterface
        fun keyboard(id: String, label: String, value: String, password: Boolean) {
            // Inputs are capped: id at 40, label at 80, value at 500 characters.
            activity.runOnUiThread { activity.openKeyboard(id.take(40), label.take(80), value.take(500), password) }
        }

        @JavascriptInterface
        fun hideKeyboard() {
            activity.runOnUiThread {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
                imm.hideSoftInputFromWindow(activity.web.windowToken, 0)
            }
        }

        @JavascriptInterface
        fun editText(id: String, label: String, value: String, password: Boolean) {
            activity.runOnUiThread {
                activity.showEditDialog(id.take(40), label.take(80), value.take(500), password)
            }
        }

        @JavascriptInterface
        fun locked(): Boolean = Api.locked(activity.applicationContext)

        @JavascriptInterface
        fun play(payload: String) {
            activity.runOnUiThread {
                val intent = Intent(activity, PlayerActivity::class.java)
                // An empty Api.base is treated as an expired session: a toast and a page reload
                // replace the player launch.
                if (Api.base.isEmpty()) {
                    Toast.makeText(activity, "Session expirée : reconnecte-toi.", Toast.LENGTH_LONG).show()
                    activity.web.reload()
                } else {
                    // The player gets the payload plus the session fields held in Api as extras.
                    intent.putExtra("payload", payload)
                    intent.putExtra("base", Api.base)
                    intent.putExtra("connect_mode", false)
                    intent.putExtra("user", Api.user)
                    intent.putExtra("pass", Api.pass)
                    intent.putExtra("ua", Api.ua)
                    activity.startActivity(intent)
                }
            }
        }
        @JavascriptInterface
        fun openUrl(url: String) {
            val uri = Uri.parse(url)
            // Only https links on the two listed hosts are opened; anything else is silently
            // ignored.
            if (uri.scheme != "https" || (uri.host != "www.youtube.com" && uri.host != "youtu.be")) return
            activity.runOnUiThread {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    Toast.makeText(activity, "Aucune application pour ouvrir la bande-annonce", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Shows page alert and confirm calls as native dialogs. Returning true means the app handles
     * them, so every path must call confirm or cancel or the page script stays blocked. Backing
     * out of an alert confirms it; backing out of a confirm cancels it.
     */
    private inner class ChromeClient : WebChromeClient() {
        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
            AlertDialog.Builder(this@MainActivity)
                .setMessage(message)
                .setPositiveButton("OK") { _, _ -> result.confirm() }
                .setOnCancelListener { result.confirm() }
                .show()
            return true
        }

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
            AlertDialog.Builder(this@MainActivity)
                .setMessage(message)
                .setPositiveButton("OK") { _, _ -> result.confirm() }
                .setNegativeButton("Annuler") { _, _ -> result.cancel() }
                .setOnCancelListener { result.cancel() }
                .show()
            return true
        }
    }

    /**
     * Sends each typed change in a non-password field to the page as a replace-range edit.
     */
    private inner class EditWatcher(
        private val password: Boolean, private val activity: MainActivity, private val idJs: String
    ) : TextWatcher {
        /**
         * Snapshot of the text before the current change, used as the base of the diff.
         */
        private var avant = ""
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            avant = s?.toString() ?: ""
        }
        override fun onTextChanged(
            s: CharSequence?, start: Int, before: Int, count: Int
        ) {
            if (password) return
            val apres = s?.toString() ?: return
            var deb = 0
            val maxDeb = minOf(avant.length, apres.length)
            // Common prefix length. The loop below counts the common suffix, bounded so it never
            // overlaps the prefix. Example: "abc" to "abXc" gives deb=2, fin=1, insert "X"
            // replacing range 2..2.
            while (deb < maxDeb && avant[deb] == apres[deb]) deb++
            var fin = 0
            while (fin < avant.length - deb && fin < apres.length - deb &&
                   avant[avant.length - 1 - fin] == apres[apres.length - 1 - fin]) fin++
            val insere = apres.substring(deb, apres.length - fin)
            // Pure deletions (empty insertion) and anything with a newline are not sent: "abc" to
            // "ac" gives deb 1, fin 1 and an empty insertion.
            if (insere.isEmpty() || insere.contains('\n')) return
            // Passes the id, the old text, the replaced range from deb to avant.length - fin, and
            // the inserted text.
            activity.web.evaluateJavascript(
                "window.nativeAutoUpdate&&window.nativeAutoUpdate(" +
                idJs + "," + JSONObject.quote(avant) + "," +
                deb + "," + (avant.length - fin) + "," + JSONObject.quote(insere) + ")", null)
        }
        override fun afterTextChanged(s: Editable?) {}
    }
}
