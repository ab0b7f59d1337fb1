package com.telnetec.a91cric

import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.webView() =
        findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test
    fun launchShowsTheSiteInADarkWebView() {
        val activity = AppHost.launch()
        val webView = activity.webView()
        assertEquals("https://mainsite.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(Color.parseColor("#0b001c"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#0b001c"), activity.window.navigationBarColor)
    }
}
