package com.telnetec.a91cric

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

/** The WebView that MainActivity shows as its content. */
fun MainActivity.webView() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/**
 * Starts the app the way Android does, with Robolectric as the host: the launcher activity
 * that the manifest names is created, started and resumed, and its main looper runs.
 * `mvn -B test-compile exec:exec@app` runs [main]; the tests launch through [launch].
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun run() {
        // Lets work that the activity posts at launch run, so any dialog it opens is showing
        // before the check below.
        val activity = launch().get()
        println("91Cric: ${activity.javaClass.name} shows ${shadowOf(activity.webView()).lastLoadedUrl}")
        runMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        println(if (dialog != null && dialog.isShowing) "91Cric: dialog \"${shadowOf(dialog).title}\" is showing" else "91Cric: no dialog")
    }

    companion object {
        /** Launches the manifest's launcher activity with [extras] added to its intent. */
        fun launch(vararg extras: Pair<String, String>): ActivityController<out MainActivity> {
            val context = RuntimeEnvironment.getApplication()
            val intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            extras.forEach { (key, value) -> intent.putExtra(key, value) }
            // asSubclass throws if the manifest's launcher is not a MainActivity, which keeps the
            // controller typed as MainActivity.
            val activityClass = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
            return Robolectric.buildActivity(activityClass, intent).setup()
        }

        /** Runs the main looper, as Android would, for three seconds or until [done]. */
        fun runMainLooper(done: () -> Boolean = { false }) {
            // 30 passes of about 100 ms each give the three seconds; the sleep leaves time for
            // other threads to post back.
            for (i in 1..30) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(100)
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            // A nonzero exit code on any failure makes the exec step fail.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
