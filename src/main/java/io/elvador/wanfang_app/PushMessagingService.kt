package io.elvador.wanfang_app

import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

/**
 * Receives push messages: data whose "type" is "basic" reaches MainActivity as a plain
 * notification, any other message rings as an incoming call.
 */
class PushMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    // Both paths carry the whole data map as one JSON string; a message with no "type" rings as a
    // call.
    val jsonPayload = JSONObject(message.data).toString()
    if (message.data["type"] == "basic") {
      // MainActivity's receiver is not exported, so the broadcast is addressed to this app.
      sendBroadcast(Intent("io.elvador.sparkcall")
              .setPackage(packageName)
              .putExtra("Normal_Notification", jsonPayload))
      return
    }
    val bundle = Bundle()
    bundle.putString("Remote_Payload", jsonPayload)
    // A foreground start, so the service must then call startForeground promptly, as Android
    // requires.
    ContextCompat.startForegroundService(this,
            Intent(this, HandsUpNotificationService::class.java).putExtra("Spark_FCM_Data", bundle))
  }
}
