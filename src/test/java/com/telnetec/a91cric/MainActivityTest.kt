/*
 * Drives MainActivity under Robolectric through AppHost.launch and checks what the user and the
 * page get: the loaded URL, WebView settings and bar colours, which links leave the app, the
 * scripts injected after a page finishes, the AndroidBridge methods, back handling, the
 * notification channel and permission request, the update dialog and the reporting of notification
 * taps. Tests that need the network start a Backend on a TemporaryFolder, which serves that
 * folder's files and records each UpdateStatus call in its statuses map, and stop it in finally.
 * Delayed scripts are reached with idleFor on the looper's clock. Waits on Backend use
 * AppHost.runMainLooper, which also sleeps in real time.
 */
package com.telnetec.a91cric

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import backend.Backend
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A fresh folder for each test. Backend maps request paths onto its root, so files written
     * under it are what the app is served.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /** Calls [name] on the object that the activity's WebView holds as "AndroidBridge", as the page's JavaScript would. */
    private fun MainActivity.callBridge(name: String, vararg args: String): Any? {
        // getJavascriptInterface returns the object registered under that name. The method is
        // looked up by reflection with one String parameter per argument, so only bridge methods
        // taking Strings alone can be called this way.
        val bridge = shadowOf(webView()).getJavascriptInterface("AndroidBridge")
        return bridge.javaClass.getMethod(name, *args.map { String::class.java }.toTypedArray()).invoke(bridge, *args)
    }

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due by then,
     * with no real sleeping.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    @Config(shadows = [DebuggingWebViewShadow::class])
    fun launchShowsTheSiteInADarkWebView() {
        // The shadow keeps the static setWebContentsDebuggingEnabled argument. Checking against
        // false rather than null proves the activity made the call and turned debugging off.
        val activity = AppHost.launch().get()
        val webView = activity.webView()
        assertEquals("https://mainsite.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(Color.parseColor("#0b001c"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#0b001c"), activity.window.navigationBarColor)
        assertEquals(false, DebuggingWebViewShadow.debugging)
    }

    @Suppress("DEPRECATION")
    @Test
    fun siteLinksStayInTheWebViewAndOthersOpenOutside() {
        val activity = AppHost.launch().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // For both the site's host and the payment host, false means the WebView loads the page
        // itself, so no activity may be started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://mainsite.example/match/1"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.partnerhost.in/checkout"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A look-alike host that only begins with an allowed name, and a mailto link, must each go
        // to an ACTION_VIEW intent carrying the exact URL. Each pass of the loop pops one started
        // intent.
        for (url in listOf("https://elsewhere.example/page", "mailto:help@mainsite.example",
                "https://mainsite.example.elsewhere.example/", "https://partnerhost.elsewhere.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }

    @Test
    fun finishedSitePageGetsTheTokenAndThePendingNotificationOnce() {
        // The token is stored before launch so the page can be handed it. The notif_ extras make
        // the launch act like a tap on a posted notification.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("tok-1")
        val activity = AppHost.launch("notif_id" to "n7", "notif_title" to "It's\nlive", "notif_body" to "Body").get()
        val webView = activity.webView()
        val shadow = shadowOf(webView)
        val client = shadow.webViewClient

        client.onPageFinished(webView, "https://mainsite.example/")
        // The title's quote and newline come out as \' and \n inside the single-quoted string, so
        // the whole title stays one JavaScript literal.
        assertTrue(shadow.lastEvaluatedJavascript.contains(
            "localStorage.setItem('_pendingNotif', JSON.stringify({notifId:'n7',title:'It\\'s\\nlive',body:'Body'}));"))
        // At 1400 ms the pending-notification script is still the latest. The _notifTap event
        // follows by 1500 ms.
        idleFor(1400)
        assertTrue(shadow.lastEvaluatedJavascript.contains("_pendingNotif"))
        idleFor(100)
        assertEquals("window.dispatchEvent(new Event('_notifTap'));", shadow.lastEvaluatedJavascript)

        // On a second finished page, the latest script is the download-button one, not the
        // notification again. The token arrives 1500 ms after that.
        client.onPageFinished(webView, "https://mainsite.example/matches")
        assertTrue(shadow.lastEvaluatedJavascript.contains("getElementById('downloadbutton')"))
        idleFor(1500)
        assertEquals("if (typeof window.onFCMToken === 'function') { window.onFCMToken('tok-1'); }", shadow.lastEvaluatedJavascript)

        // A page off the site's host still receives the token.
        client.onPageFinished(webView, "https://elsewhere.example/")
        idleFor(1500)
        assertTrue(shadow.lastEvaluatedJavascript.contains("onFCMToken"))
    }

    @Test
    fun bridgeServesTheTokenAndKeepsAuthDetails() {
        val activity = AppHost.launch().get()
        val auth = activity.getSharedPreferences("auth", Context.MODE_PRIVATE)

        // Before any token is stored, the bridge returns an empty string, not null.
        assertEquals("", activity.callBridge("getFCMToken"))
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("tok-2")
        assertEquals("tok-2", activity.callBridge("getFCMToken"))

        // The values go into the auth preferences under loginToken and userId, the keys the
        // messaging service test writes directly. clearAuthDetails removes both.
        activity.callBridge("saveAuthDetails", "login-1", "user-1")
        assertEquals("login-1", auth.getString("loginToken", null))
        assertEquals("user-1", auth.getString("userId", null))
        activity.callBridge("clearAuthDetails")
        assertFalse(auth.contains("loginToken") || auth.contains("userId"))
    }

    @Suppress("DEPRECATION")
    @Test
    fun backGoesThroughWebViewHistoryThenLeaves() {
        val activity = AppHost.launch().get()
        val shadow = shadowOf(activity.webView())
        // While the WebView has history, back calls goBack once and the activity stays. Without
        // history, back finishes the activity.
        shadow.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadow.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchMakesTheChannelAndAsksForNotificationsOnlyWhenOff() {
        val activity = AppHost.launch().get()
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        val channel = manager.getNotificationChannel("91cric_default")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals("91Cric Notifications", channel.name)
        assertEquals("General notifications from 91Cric", channel.description)
        // Notifications are enabled by default, so the first launch requests no permission.
        assertNull(shadowOf(activity).lastRequestedPermission)

        // Once notifications are turned off on the manager, the next launch asks for
        // POST_NOTIFICATIONS.
        shadowOf(manager).setNotificationsEnabled(false)
        val request = shadowOf(AppHost.launch().get()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
    }

    @Test
    fun newerVersionOffersTheUpdateAndOthersDoNot() {
        val backend = Backend(folder.root)
        try {
            // Backend answers a request path from the folder root, so this file is served at
            // /91C/support/download91cricapp.json.
            val file = File(folder.newFolder("91C", "support"), "download91cricapp.json")
            // First with no file, which Backend answers with 404, then with version_code 8: in
            // both cases the activity keeps running and no dialog appears, even after the full
            // three-second wait.
            for (served in listOf(null, """{"version_code": 8}""")) {
                served?.let { file.writeText(it) }
                assertFalse(AppHost.launch().get().isFinishing)
                AppHost.runMainLooper()
                assertNull(ShadowDialog.getLatestDialog())
            }
            // With version 9 the dialog names the version as (9). The negative button only closes
            // it. The positive one starts an activity for that version's APK URL.
            file.writeText("""{"version_code": 9}""")
            for (button in listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
                val activity = AppHost.launch().get()
                // Waits up to three seconds for a dialog to show, since its content depends on
                // Backend's answer arriving in real time.
                AppHost.runMainLooper { ShadowDialog.getLatestDialog()?.isShowing == true }
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                assertEquals("Update Available", shadowOf(dialog).title)
                assertTrue(shadowOf(dialog).message.contains("(9)"))
                dialog.getButton(button).performClick()
                AppHost.runMainLooper { !dialog.isShowing }
                assertFalse(dialog.isShowing)
                val started = shadowOf(activity).nextStartedActivity
                if (button == AlertDialog.BUTTON_NEGATIVE) assertNull(started)
                else assertEquals("https://download.mainsite.example/app-v9.apk", started.dataString)
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails, so the next test's
            // Backend can bind it.
            backend.stop()
        }
    }

    @Test
    fun notificationTapIsReportedOpenedWhenLoggedIn() {
        val backend = Backend(folder.root)
        try {
            // The controller is discarded. With no saved login, this tap must leave Backend's
            // statuses empty after the full wait.
            AppHost.launch("notif_id" to "n4")
            AppHost.runMainLooper()
            assertTrue(backend.statuses.isEmpty())

            // A separate launch saves the login through the bridge. The preferences stay for the
            // rest of the test, so later launches report with it.
            AppHost.launch().get().callBridge("saveAuthDetails", "login-5", "user-5")
            AppHost.launch("notif_id" to "n5")
            AppHost.runMainLooper { "n5" in backend.statuses }
            // Type 2 marks an opened notification here, against 1 for a received one in the
            // messaging service test. The token and userid headers carry the saved login.
            assertEquals(Backend.Status("user-5", "login-5", 2), backend.statuses["n5"])

            val controller = AppHost.launch()
            // A tap that reaches an already running activity through newIntent is reported the
            // same way.
            controller.newIntent(Intent().putExtra("notif_id", "n6").putExtra("notif_title", "T").putExtra("notif_body", "B"))
            AppHost.runMainLooper { "n6" in backend.statuses }
            assertEquals(Backend.Status("user-5", "login-5", 2), backend.statuses["n6"])
            val page = shadowOf(controller.get().webView())
            // On the new-intent path, the pending-notification script and the tap event are
            // evaluated together as one string within 400 ms, unlike the page-load path.
            idleFor(400)
            assertEquals("localStorage.setItem('_pendingNotif', JSON.stringify({notifId:'n6',title:'T',body:'B'}));" +
                "window.dispatchEvent(new Event('_notifTap'));", page.lastEvaluatedJavascript)
        } finally {
            backend.stop()
        }
    }
}
