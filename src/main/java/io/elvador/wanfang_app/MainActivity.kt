/*
 * Bridges Android notification and call events to the Flutter side of the app. A method channel
 * answers Dart requests: the FCM token, the stored payload, topic subscribe and unsubscribe, the
 * call timeout, the notification permission, the settings screen and hang-up. An event channel
 * pushes NativeEvent names as strings, and Dart then fetches the data itself. Data arrives through
 * launch intents (handleIntent from onCreate and onNewIntent) and an in-app broadcast, and is kept
 * in payload. The new-call and foreground flags in CallPreferences are shared with
 * NewCallActivity, and onResume reads them to decide whether to show over the lock screen.
 */
package io.elvador.wanfang_app

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Tasks

import com.google.firebase.messaging.FirebaseMessaging

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterMain

import org.json.JSONObject

class MainActivity : FlutterActivity(), EventChannel.StreamHandler {
  private companion object {
    /**
     * A channel name must match the one used on the Dart side exactly, or calls and events never
     * connect.
     */
    const val methodChannelName = "io.elvador.wfh/callMethod"
    const val eventChannelName = "io.elvador.wfh/callEvent"
  }

  private var tag = MainActivity::class.java.simpleName
  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel
  /**
   * Non-null only between onListen and onCancel. Every eventSink?.success before Dart starts
   * listening is silently dropped.
   */
  private var eventSink: EventChannel.EventSink? = null
  /**
   * Stays empty until the token request in onCreate succeeds. While it is empty, setTopics and
   * removeTopics refuse to run.
   */
  private var fcmToken = ""
  /**
   * Holds the last notification or call JSON string. It is replaced by handlePayload,
   * handleCallAnswer and the receiver, and read by getPayload.
   */
  private var payload = ""

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName)
    methodChannel.setMethodCallHandler(object : MethodChannel.MethodCallHandler {
      override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        var message: String?
        when (call.method) {
          "getFcmToken" -> message = fcmToken
          "removeTopics" -> {
            // A missing TopicsArray argument also takes the else branch and gets the same
            // "fcmToken is empty" reply.
            val topicsArray = call.argument("TopicsArray") as MutableList<String>?
            if (topicsArray != null && fcmToken != "") {
              val failedSetTopics = ArrayList<String>()
              // Each topic gets its own task and collector, and all of them share failedSetTopics.
              // For example, with ["a", "b"] where only "b" fails, the reply is "Remove [b] from
              // topic, Failed!".
              val tasks = topicsArray.map {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(it)
                        .addOnCompleteListener(RemoveTopicFailureCollector(failedSetTopics, it))
              }
              // The unsubscribe tasks complete asynchronously, so the failure list is read and the
              // result sent once all of them have completed.
              Tasks.whenAllComplete(tasks).addOnCompleteListener {
                message = if (failedSetTopics.isEmpty()) {
                  "Remove all topics, Success!"
                } else {
                  "Remove $failedSetTopics from topic, Failed!"
                }
                result.success(message)
              }
              // Returning here skips the result.success at the end, so the reply is sent exactly
              // once, from the completion callback.
              return
            } else {
              message = "fcmToken is empty"
            }
          }
          "setTopics" -> {
            val topicsArray = call.argument("TopicsArray") as MutableList<String>?
            if (topicsArray != null && fcmToken != "") {
              val failedSetTopics = ArrayList<String>()
              val tasks = topicsArray.map {
                FirebaseMessaging.getInstance().subscribeToTopic(it)
                        .addOnCompleteListener(SetTopicFailureCollector(failedSetTopics, it))
              }
              // As in removeTopics, the failure list is read once all subscribe tasks have completed.
              Tasks.whenAllComplete(tasks).addOnCompleteListener {
                message = if (failedSetTopics.isEmpty()) {
                  "Set all topics, Success!"
                } else {
                  "Set $failedSetTopics to topic, Failed!"
                }
                result.success(message)
              }
              return
            } else {
              message = "fcmToken is empty"
            }
          }
          "getPayload" -> message = payload
          "clearPayload" -> {
            payload = ""
            // Answered with null, as are the other methods without a reply and unknown methods.
            message = null
          }
          "setTimeOut" -> {
            // A Dart double arrives as Double. If the argument is absent, the stored timeout is
            // left unchanged.
            val timeOut = call.argument("TimeOutValue") as Double?
            timeOut?.let {
              CallPreferences.instance.setTimeoutSeconds(it.toFloat())
            }
            message = null
          }
          "checkAuthorization" -> {
            // The answer goes out through the event channel as Authorized or AuthDenied, while the
            // method call itself replies with null.
            val authorization = NotificationManagerCompat.from(this@MainActivity).areNotificationsEnabled()
            eventSink?.success(
                    (if (authorization)
                      NativeEvent.Authorized
                    else
                      NativeEvent.AuthDenied)
                            .toString()
            )
            message = null
          }
          "goToSetting" -> {
            launchNotificationSettings()
            message = null
          }
          "hangsUp" -> {
            // Closes this activity; no other cleanup happens here.
            finish()
            message = null
          }
          else -> message = null
        }
        // Reached by every branch but the topic ones, which answer once their tasks complete;
        // message may be null, as in setTimeOut.
        result.success(message)
      }
    })
    eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, eventChannelName)
    // The activity itself is the stream handler, so onListen and onCancel manage eventSink.
    eventChannel.setStreamHandler(this)
    super.configureFlutterEngine(flutterEngine)
  }

  private val callReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // Only the action this receiver was registered with is handled.
      if (intent?.action == "io.elvador.sparkcall") {
        // The payload becomes empty if the extra is missing. Dart is then told with a Notification
        // event to fetch it.
        payload = intent?.getStringExtra("Normal_Notification") ?: ""
        eventSink?.success(NativeEvent.Notification.toString())
      }
    }
  }

  /**
   * Checks three cases in order, and the first match wins. A Normal_Notification extra goes to
   * handlePayload. An answer action together with the FCM bundle goes to handleCallAnswer.
   * Otherwise all extras are copied into JSON and forwarded only when their type is "basic".
   */
  private fun handleIntent(intent: Intent?) {
    val normalNoti = intent?.getStringExtra("Normal_Notification")
    normalNoti?.let {
      handlePayload(it)
      return
    }
    val newCallPayload = intent?.getBundleExtra("Spark_FCM_Data")
    val callAction = intent?.getStringExtra("New_Call_Answer")
    if (callAction != null && newCallPayload != null) {
      handleCallAnswer(newCallPayload, callAction)
      stopHandsUpService()
      return
    }
    val handleFirebaseMessages = JSONObject()
    val extras = intent?.extras
    // The elvis return fires only when the intent, its extras or the key set is null, because
    // forEach itself returns Unit.
    extras?.keySet()?.forEach { key ->
      handleFirebaseMessages.put(key, extras.get(key))
    } ?: return
    // Extras without a "type" key, such as a plain launch, are ignored.
    if (handleFirebaseMessages.has("type").not()) return
    when (handleFirebaseMessages.get("type")) {
      "basic" -> handlePayload(handleFirebaseMessages.toString())
    }
  }

  /**
   * "CallAnswer" sets the new-call flag, stores the Remote_Payload string and emits Payload.
   * "Spark_Cancel_Action" only clears the flag, and any other action does nothing.
   */
  private fun handleCallAnswer(payload: Bundle?, callAction: String?) {
    Log.e(tag, "checkPayload : " + intent.extras)
    Log.e(tag, "payload : $payload")
    Log.e(tag, "callAnswer : $callAction")
    if (callAction == "CallAnswer" && payload != null) {
      CallPreferences.instance.setNewCall(true)
      this.payload = payload.getString("Remote_Payload")!!
      eventSink?.success(NativeEvent.Payload.toString())
      return
    }
    if(callAction == "Spark_Cancel_Action"){
      CallPreferences.instance.setNewCall(false)
    }
  }

  private fun handlePayload(jsonPayload: String) {
    // Opening a notification clears all of this app's notifications and ends any pending new-call
    // state.
    NotificationManagerCompat.from(this).cancelAll()
    CallPreferences.instance.setNewCall(false)
    payload = jsonPayload
    eventSink?.success(NativeEvent.Payload.toString())
  }

  /**
   * On API 27 and above the activity methods are used. Older versions toggle the deprecated window
   * flags, which have the same three effects.
   */
  private fun setShowOverLockScreen(showOverLock: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(showOverLock)
      setTurnScreenOn(showOverLock)
      if (showOverLock) {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(this, null)
      }
    } else {
      if (showOverLock) {
        @Suppress("DEPRECATION")
        window.addFlags(
                (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        )
        )
      } else {
        @Suppress("DEPRECATION")
        window.clearFlags(
                (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        )
        )
      }
    }
  }

  private fun launchNotificationSettings() {
    // Links to this app's notification settings.
    Intent().let {
      // setIntent makes this new Intent the activity's own, so each use of intent below refers to
      // it.
      setIntent(it)
      intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
      // NEW_TASK lets the system settings screen open in its own task.
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      startActivity(intent)
    }
  }

  private fun stopHandsUpService() {
    stopService(Intent(this, HandsUpNotificationService::class.java))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Flutter's native loader must start before super.onCreate builds the engine.
    FlutterMain.startInitialization(this)
    super.onCreate(savedInstanceState)
    CallPreferences.instance.init(this)
    // Opening the app ends the heads-up notification service.
    stopHandsUpService()
    // Not exported, so only broadcasts from this app or the system reach the receiver.
    registerReceiver(callReceiver, IntentFilter("io.elvador.sparkcall"), RECEIVER_NOT_EXPORTED)
    handleIntent(intent)
    // The token arrives asynchronously. The FcmToken event asks Dart to call getFcmToken, but it
    // is lost if Dart is not yet listening.
    FirebaseMessaging.getInstance().token.addOnSuccessListener(object : OnSuccessListener<Any> {
      override fun onSuccess(token: Any) {
        fcmToken = token.toString()
        eventSink?.success(NativeEvent.FcmToken.toString())
      }
    })
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    Log.e(tag, "onNewIntent : " + intent.extras)
    handleIntent(intent)
    stopHandsUpService()
  }

  override fun onPause() {
    super.onPause()
    try {
      // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
      // Catching it keeps onPause from crashing.
      unregisterReceiver(callReceiver)
    } catch (e: IllegalArgumentException) {
      e.printStackTrace()
    }
  }

  override fun onResume() {
    super.onResume()
    registerReceiver(callReceiver, IntentFilter("io.elvador.sparkcall"), RECEIVER_NOT_EXPORTED)
    CallPreferences.instance.init(this)
    // The lock-screen display is cleared first. It is turned back on only when the app was marked
    // as not foreground and this value is true; for example, returning from background after an
    // answered call.
    val isInForeground = CallPreferences.instance.consumeNewCallFlag()
    setShowOverLockScreen(false)
    if (!CallPreferences.instance.isForeground()) {
      CallPreferences.instance.setForeground(true)
      if (isInForeground == true) setShowOverLockScreen(true)
    }
  }

  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
    // TRIM_MEMORY_UI_HIDDEN means all of the app's UI went out of view, so the next onResume
    // treats the app as coming back to the foreground.
    if (level == TRIM_MEMORY_UI_HIDDEN)
      CallPreferences.instance.setForeground(false)
  }
}
