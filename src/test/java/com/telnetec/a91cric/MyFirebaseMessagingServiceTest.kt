/*
 * Calls MyFirebaseMessagingService directly, with the tests taking the messaging SDK's part by
 * invoking onMessageReceived and onNewToken. Results are read back from the NotificationManager
 * shadow, SharedPreferences, the FCM log tag and Backend's statuses. A posted notification must
 * carry a tap intent for MainActivity with notif_id, notif_title and notif_body extras, the same
 * ones MainActivityTest launches with. A received message is reported to Backend only once
 * loginToken and userId are in the auth preferences.
 */
package com.telnetec.a91cric

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import backend.Backend
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * JUnit builds a new test-class instance for every test, so each test gets its own service.
     */
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    /**
     * A getter, so each read lists whatever has been posted up to that moment.
     */
    private val notifications get() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun messagePostsANotificationThatOpensTheApp() {
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Toss", "body" to "India bat first", "notif_id" to "n1")))
        val notification = notifications.single()
        assertEquals("91cric_default", notification.channelId)
        assertEquals("Toss", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("India bat first", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        @Suppress("DEPRECATION") assertEquals(Notification.PRIORITY_HIGH, notification.priority)
        // savedIntent is the Intent the PendingIntent wraps, the one a tap would launch.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("n1", tap.getStringExtra("notif_id"))
        assertEquals("Toss", tap.getStringExtra("notif_title"))
        assertEquals("India bat first", tap.getStringExtra("notif_body"))
    }

    @Test
    fun titleDefaultsAndNoBodyPostsNothing() {
        // A message with a title but no body posts nothing. One with a body but no title is posted
        // under the default title.
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Toss")))
        assertTrue(notifications.isEmpty())
        service.onMessageReceived(RemoteMessage(mapOf("body" to "Wicket")))
        assertEquals("91Cric", notifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun newTokenIsStoredForTheSite() {
        service.onNewToken("tok-3")
        assertEquals("tok-3", service.getSharedPreferences("fcm", Context.MODE_PRIVATE).getString("token", null))
    }

    @Test
    fun receivedMessageIsReportedWhenLoggedIn() {
        val backend = Backend(folder.root)
        try {
            service.onMessageReceived(RemoteMessage(mapOf("body" to "B", "notif_id" to "n8")))
            // Without a login, the service logs a line under tag FCM starting with Skipping
            // UpdateStatus. The wait ends as soon as that line appears.
            val skipped = { ShadowLog.getLogsForTag("FCM").any { it.msg.startsWith("Skipping UpdateStatus") } }
            AppHost.runMainLooper(skipped)
            assertTrue(skipped())
            service.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putString("loginToken", "login-9").putString("userId", "user-9").commit()
            // The space and & in the id must survive query encoding and Backend's URL decoding,
            // arriving as the same key. Type 1 marks a received message.
            service.onMessageReceived(RemoteMessage(mapOf("body" to "B", "notif_id" to "n 9&x")))
            AppHost.runMainLooper { "n 9&x" in backend.statuses }
            assertEquals(Backend.Status("user-9", "login-9", 1), backend.statuses["n 9&x"])
            // n8 arrived before the login was saved, so it is not reported afterwards.
            assertFalse("n8" in backend.statuses)
        } finally {
            backend.stop()
        }
    }
}
