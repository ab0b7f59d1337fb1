// Stand-in for the Firebase Cloud Messaging SDK (not served by any registry here):
// only the members the app calls. Firebase's part, handing messages and tokens to the
// service, is played by whoever calls onMessageReceived / onNewToken (the tests).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
