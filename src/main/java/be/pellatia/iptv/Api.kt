/*
 * Answers WebView requests for the app's own host and returns null for any other host, so the
 * WebView loads those itself. Each request goes by path to one of three handlers. login checks the
 * bundled vault asset and stores the account in the volatile properties. provider relays catalogue
 * queries with that account. Any other path is read from the www assets. provider answers 401
 * until a login has set base, and locked reports the same emptiness.
 */
package be.pellatia.iptv

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Sert https://exio.local/ à la WebView : la page (assets/www), la connexion par le coffre
 * (/api/login) et les appels au fournisseur (/player_api.php), relayés avec les identifiants.
 * Appelé sur un fil d'arrière-plan de la WebView : les entrées/sorties bloquantes y sont permises.
 */
object Api {
    @Volatile var version = ""
    @Volatile var ua = ""
    /**
     * Empty until a login succeeds; it is stored without trailing slashes so provider can append
     * the path directly.
     */
    @Volatile var base = ""
    @Volatile var user = ""
    @Volatile var pass = ""

    /** Vrai tant qu'aucun compte n'est ouvert. */
    fun locked(context: Context): Boolean = base.isEmpty()

    fun handle(context: Context, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        // Les autres hôtes sont chargés par la WebView elle-même.
        if (url.host != "exio.local") return null
        // The root or an empty path serves index.html; other paths drop their leading slash, so
        // /style.css is read as www/style.css.
        return when (val path = url.path.orEmpty()) {
            "/api/login" -> login(context, url)
            "/player_api.php" -> provider(url)
            else -> asset(context, if (path == "/" || path.isEmpty()) "index.html" else path.removePrefix("/"))
        }
    }

    private fun login(context: Context, url: Uri): WebResourceResponse {
        val res = JSONObject()
        try {
            val vault = context.assets.open("coffre.txt").bufferedReader().use { it.readText() }
            // Missing user or pass parameters become empty strings; a null result is answered as a
            // wrong identifier or password.
            val c = Vault.open(vault, url.getQueryParameter("user").orEmpty(), url.getQueryParameter("pass").orEmpty())
            if (c == null) {
                res.put("ok", false).put("error", "Identifiant ou mot de passe incorrect")
            } else {
                user = c.user
                pass = c.pass
                base = c.base.trimEnd('/')
                res.put("ok", true)
            }
        } catch (e: Exception) {
            // Any exception, such as an unreadable asset, also gives ok false, with the
            // exception's message or a fixed text when it has none.
            res.put("ok", false).put("error", e.message ?: "Coffre illisible")
        }
        return answer(200, "application/json", res.toString().toByteArray())
    }

    private fun provider(url: Uri): WebResourceResponse {
        if (base.isEmpty()) return answer(401, "application/json", """{"error":"Non connecté"}""".toByteArray())
        return try {
            // The page's query is appended still encoded after the account, so
            // action=get_vod_streams&category_id=10 reaches the provider behind username and
            // password.
            val conn = URL("$base/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}&" +
                url.encodedQuery.orEmpty()).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.setRequestProperty("User-Agent", ua)
            val code = conn.responseCode
            // From status 400 up the error stream is read, and a null one gives an empty body; the
            // provider's status and body are passed through unchanged.
            val body = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            conn.disconnect()
            answer(code, "application/json", body)
        } catch (e: IOException) {
            answer(502, "application/json", JSONObject().put("error", "Fournisseur injoignable").toString().toByteArray())
        }
    }

    private fun asset(context: Context, path: String): WebResourceResponse {
        // With no dot in the name or an unknown extension, the type falls back to octet-stream.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.', ""))
            ?: "application/octet-stream"
        return try {
            answer(200, mime, context.assets.open("www/$path").use { it.readBytes() })
        } catch (e: IOException) {
            answer(404, "text/plain", ByteArray(0))
        }
    }

    private fun answer(code: Int, mime: String, body: ByteArray) =
        WebResourceResponse(mime, "utf-8", code, if (code < 400) "OK" else "Erreur", emptyMap(), ByteArrayInputStream(body))
}
