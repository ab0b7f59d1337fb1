/*
 * Wraps the main site in a full-screen WebView and connects it to native notification, update and
 * login handling. onCreate sets up the WebView, its client and a JS bridge that keeps the FCM
 * token and login details in SharedPreferences, then prepares notifications, starts an update
 * check and processes any notification-tap intent. Tap data reaches the page in one of two ways:
 * on a fresh launch it waits in the pending fields until onPageFinished writes it to localStorage
 * and fires _notifTap 1500 ms later, and when the activity is already running onNewIntent writes
 * it after 400 ms. markNotificationOpened later reads the login details the page saved to report
 * the open to the server.
 */
package com.telnetec.a91cric

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.WindowCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Assigned only in onCreate, so onNewIntent and onBackPressed rely on onCreate having run
     * first.
     */
    private lateinit var webView: WebView
    private val homePageUrl = "https://mainsite.example/"
    /**
     * Compared with the remote version_code, and returned when that fetch fails, so a failed fetch
     * never shows the update popup.
     */
    private val CURRENT_BUILD_VERSION = 8

    // ── Pending notification (stored here so onPageFinished can send it) ──
    private var pendingNotifId: String? = null
    /**
     * Title and body fall back to "" when read, and only pendingNotifId decides whether anything
     * is delivered.
     */
    private var pendingNotifTitle: String? = null
    private var pendingNotifBody: String? = null

    /**
     * Runs on the main thread and is cancelled in onDestroy, so an update check still in progress
     * ends with the activity.
     */
    private val mainScope = MainScope()

    // Permission launcher for Activity Result API (Android 13+)
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applySystemBarColors()

        webView = WebView(this).apply {
            webViewClient = object : WebViewClient() {
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // Returning true cancels the WebView load after handing the URL to another
                    // app, and false lets the WebView load it.
                    return if (url != null && shouldOpenExternally(url)) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        true
                    } else {
                        false
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Runs after every finished load whose URL contains the site name, so the
                    // hiding script and the token delivery repeat on each such load.
                    if (url != null && url.contains("mainsite.example")) {
                        // Hides the element with id downloadbutton if the page has one, and does
                        // nothing otherwise.
                        view?.evaluateJavascript(
                            "(function() { var element = document.getElementById('downloadbutton'); if (element) element.style.display = 'none';})()",
                            { }
                        )

                        val prefs = getSharedPreferences("fcm", MODE_PRIVATE)
                        // An empty value means no token is stored, and the delayed call then skips
                        // onFCMToken.
                        val storedToken = prefs.getString("token", "") ?: ""

                        // ── Capture and CLEAR pending notif ──
                        // Use a local val so the delayed call below still sends even if
                        // pendingNotif fields are zeroed immediately after.
                        val savedNotifId    = pendingNotifId
                        val savedNotifTitle = pendingNotifTitle ?: ""
                        val savedNotifBody  = pendingNotifBody  ?: ""
                        // The fields are cleared only when an id was present, so a tap is
                        // delivered on the first matching load and later loads find null.
                        if (savedNotifId != null && savedNotifId.isNotEmpty()) {
                            pendingNotifId    = null
                            pendingNotifTitle = null
                            pendingNotifBody  = null
                        }

                        // ── Write pending notif to localStorage immediately ──
                        // Must be called synchronously before the delayed call.
                        if (savedNotifId != null && savedNotifId.isNotEmpty()) {
                            // The values are placed inside single-quoted JS literals, so quotes,
                            // backslashes and line breaks must be escaped first.
                            val safeTitle = jsEscape(savedNotifTitle)
                            val safeBody  = jsEscape(savedNotifBody)
                            view?.evaluateJavascript(
                                "console.log('[Android] writing _pendingNotif to localStorage');" +
                                "localStorage.setItem('_pendingNotif', JSON.stringify({" +
                                "notifId:'${jsEscape(savedNotifId)}'," +
                                "title:'$safeTitle'," +
                                "body:'$safeBody'" +
                                "}));",
                                null
                            )
                        }

                        // Runs 1500 ms later on the UI thread, using the locals captured above, so
                        // clearing the fields does not cancel the event.
                        view?.postDelayed({
                            // Send FCM token
                            if (storedToken.isNotEmpty()) {
                                // The call is made only if the page has defined window.onFCMToken,
                                // and otherwise the token is dropped for this load.
                                view.evaluateJavascript(
                                    "if (typeof window.onFCMToken === 'function') { window.onFCMToken('$storedToken'); }",
                                    null
                                )
                            }
                            // Fire _notifTap event
                            if (savedNotifId != null && savedNotifId.isNotEmpty()) {
                                // The event carries no payload, and its data is the _pendingNotif
                                // item already written to localStorage.
                                view.evaluateJavascript(
                                    "window.dispatchEvent(new Event('_notifTap'));",
                                    null
                                )
                            }
                        }, 1500)
                    }
                }
            }
            settings.javaScriptEnabled = true
            // Needed for the localStorage writes that hand notification data to the page.
            settings.domStorageEnabled = true
            setBackgroundColor(Color.parseColor("#0b001c"))
            // Exposed to page scripts as window.AndroidBridge, and only the @JavascriptInterface
            // methods can be called. These calls arrive on a WebView background thread, not the UI
            // thread.
            addJavascriptInterface(object {
                @JavascriptInterface
                fun getFCMToken(): String {
                    return getSharedPreferences("fcm", MODE_PRIVATE).getString("token", "") ?: ""
                }
                // Save auth details from JS
                @JavascriptInterface
                fun saveAuthDetails(loginToken: String, userId: String) {
                    // apply() writes in the background, and markNotificationOpened later reads
                    // these two keys.
                    getSharedPreferences("auth", MODE_PRIVATE).edit()
                        .putString("loginToken", loginToken)
                        .putString("userId", userId)
                        .apply()
                }
                // Clear auth details on logout
                @JavascriptInterface
                fun clearAuthDetails() {
                    // After this, markNotificationOpened finds empty values and skips the server
                    // call.
                    getSharedPreferences("auth", MODE_PRIVATE).edit().clear().apply()
                }
            }, "AndroidBridge")
            loadUrl(homePageUrl)
        }
        // Remote WebView debugging is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        setContentView(webView)

        // Setup notification channel (needed for Android 8+)
        createNotificationChannel()

        // Check and request notification permission for Android 13+
        checkAndRequestNotificationPermission()

        // Runs at the same time as page loading, and the popup appears whenever the fetch
        // finishes.
        checkForUpdate()

        // Handle intent extras from notification tap
        handleNotificationTap(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The activity's stored intent is not replaced here, so only the passed intent is read.
        handleNotificationTap(intent, fromNewIntent = true)
    }

    // Escapes a value for use inside a single-quoted JS string literal.
    private fun jsEscape(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n")

    /**
     * Marks the notification as opened on the server, then forwards the notif data
     * to the WebView.
     *
     * @param intent       The launching intent carrying notification extras.
     * @param fromNewIntent  true  → app already open (onNewIntent path): data is written
     *                                to the WebView after a short delay.
     *                       false → app fresh launch (onCreate path): store in pending fields
     *                                so onPageFinished can deliver the data once the page loads.
     */
    private fun handleNotificationTap(intent: Intent?, fromNewIntent: Boolean = false) {
        // An intent without notif_id is ignored, and a missing title or body becomes "".
        val notifId = intent?.getStringExtra("notif_id") ?: return
        val notifTitle = intent.getStringExtra("notif_title") ?: ""
        val notifBody  = intent.getStringExtra("notif_body")  ?: ""

        // Send open receipt to server (fire-and-forget, background thread)
        markNotificationOpened(notifId)

        // Unlike the launch path, both the storage write and the event go in one script, because
        // the page is already loaded.
        if (fromNewIntent) {
            // App was already open — give WebView a moment to re-focus, then
            // store the notif and fire _notifTap.
            val safeTitle = jsEscape(notifTitle)
            val safeBody  = jsEscape(notifBody)
            webView.postDelayed({
                webView.evaluateJavascript(
                    "localStorage.setItem('_pendingNotif', JSON.stringify({" +
                            "notifId:'${jsEscape(notifId)}',title:'$safeTitle',body:'$safeBody'" +
                            "}));" +
                            "window.dispatchEvent(new Event('_notifTap'));",
                    null
                )
            }, 400)
        } else {
            // App was fresh launch — store for onPageFinished to deliver.
            pendingNotifId    = notifId
            // Delivered and cleared by onPageFinished on the first load of the main site.
            pendingNotifTitle = notifTitle
            pendingNotifBody  = notifBody
        }
    }

    /**
     * Calls UpdateStatus with Type=2 (opened).
     * Reads loginToken + userId from SharedPreferences (stored via JS bridge).
     * Fires on IO dispatcher — never blocks the UI thread.
     */
    private fun markNotificationOpened(notifId: String) {
        // This scope is not tied to the activity, so the request continues even if the activity is
        // destroyed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefs      = getSharedPreferences("auth", MODE_PRIVATE)
                val loginToken = prefs.getString("loginToken", "") ?: ""
                val userId     = prefs.getString("userId", "") ?: ""
                // Both values must be non-empty, otherwise the report is silently skipped.
                if (loginToken.isEmpty() || userId.isEmpty()) return@launch  // not logged in

                val url = URL("https://userapi.apihost.example/api/Notification/UpdateStatus?NotifId=$notifId&Type=2")
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("token", loginToken)
                    conn.setRequestProperty("userid", userId)
                    conn.setRequestProperty("Accept", "application/json")
                    conn.connect()
                    // Reading responseCode sends the request and waits for the reply. Any status
                    // is only logged, with no retry.
                    Log.d("FCM", "Notification opened: NotifId=$notifId Code=${conn.responseCode}")
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Every failure, whether network or URL, is logged and then dropped.
                Log.e("FCM", "Failed to mark opened: ${e.message}")
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first moves through the WebView's history, and leaves the activity only when there
        // is none.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    private fun shouldOpenExternally(url: String): Boolean {
        val uri = Uri.parse(url)
        // URLs without a host, such as mailto: or tel:, always open externally.
        val host = uri.host ?: return true
        // A trusted name must be the host or a domain above it, not just part of its name;
        // partnerhost is named without its top-level domain.
        fun isOn(domain: String, name: String = host) = name == domain || name.endsWith(".$domain")
        return !(isOn("mainsite.example") ||
                isOn("methodhost.example") ||
                isOn("partnerhost", host.substringBeforeLast('.')) ||
                isOn("apihost.example"))
    }

    private fun applySystemBarColors() {
        val color = Color.parseColor("#0b001c")
        // Uses the same colour as the WebView background.
        window.statusBarColor = color
        window.navigationBarColor = color
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // false asks for light system-bar icons, which suit the dark bar colour.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }

    // Create notification channel (Android 8+)
    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8, and nothing is done on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channelId = "91cric_default"
            val channelName = "91Cric Notifications"
            val importance = android.app.NotificationManager.IMPORTANCE_HIGH
            val channel = android.app.NotificationChannel(channelId, channelName, importance).apply {
                description = "General notifications from 91Cric"
            }
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager
            // Creating a channel with an id that already exists makes no duplicate, so running
            // this on every onCreate is fine.
            notificationManager.createNotificationChannel(channel)
        }
    }

    // Check and request notification permission (Android 13+)
    private fun checkAndRequestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // The request is made only while notifications are disabled, and the launcher's
            // callback ignores the answer.
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun checkForUpdate() {
        mainScope.launch {
            val latestVersion = fetchLatestBuildVersion()
            Log.d("MainActivity", "Current version: $CURRENT_BUILD_VERSION, Latest version: $latestVersion")
            // For example, a remote value of 9 is greater than 8 and shows the popup, while 8 or a
            // failed fetch, which returns 8, does not.
            if (latestVersion > CURRENT_BUILD_VERSION) {
                showUpdatePopup(latestVersion)
            } else {
                Log.d("MainActivity", "No update available")
            }
        }
    }

    private suspend fun fetchLatestBuildVersion(): Int {
        return withContext(Dispatchers.IO) {
            // This default makes any failure look like "no update".
            var version = CURRENT_BUILD_VERSION
            try {
                val url = URL("https://cdn.apihost.example/91C/support/download91cricapp.json")
                // readText blocks until the whole body arrives, which is why it runs on the IO
                // dispatcher.
                val json = url.readText()
                val jsonObject = JSONObject(json)
                // getInt throws if the key is missing or not numeric, and the catch below then
                // keeps the default.
                version = jsonObject.getInt("version_code")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("MainActivity", "Error fetching latest version: ${e.message}")
            }
            version
        }
    }

    private fun showUpdatePopup(latestVersion: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Update Available")
        builder.setMessage("A new version ($latestVersion) of the app is available. Update now?")
        builder.setPositiveButton("Update") { _, _ ->
            val url = "https://download.mainsite.example/app-v$latestVersion.apk"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        // Cancel only closes the dialog, and the check runs again on the next onCreate.
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops only the update check, while markNotificationOpened's own scope keeps
        // running.
        mainScope.cancel()
    }
}
