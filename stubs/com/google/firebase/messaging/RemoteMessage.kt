// Stand-in for the Firebase Cloud Messaging SDK's RemoteMessage: a message's data payload.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
