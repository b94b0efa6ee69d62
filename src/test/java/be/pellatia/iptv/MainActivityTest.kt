package be.pellatia.iptv

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsThePage() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://exio.local/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.userAgentString.endsWith(" EXioIPTV-Mobile"))
        assertEquals("1.0", Api.version)
    }
}
