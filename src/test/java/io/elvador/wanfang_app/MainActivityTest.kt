/*
 * Checks MainActivity's method and event channels from the Dart side that DartSide plays: the push
 * token, topic subscriptions, payloads from launch intents, new intents and broadcasts,
 * notification permission and settings, and hanging up. The Firebase messaging client answers
 * getToken only after the main looper runs, so the tests call runLooper wherever a reply or an
 * event waits on it.
 */
package io.elvador.wanfang_app

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings

import com.google.firebase.messaging.FirebaseMessaging

import io.elvador.wanfang_app.DartSide.Companion.runLooper

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * The same object the activity uses, since getInstance returns one shared instance; its
   * subscribedTopics shows what the activity subscribed to.
   */
  private val messaging = FirebaseMessaging.getInstance()

  @Test fun tokenReachesDartOnceItArrives() {
    val dart = DartSide()
    var served: String? = null
    messaging.token.addOnSuccessListener { served = it }
    // No fcmToken event fires before the looper runs; the token arrives 100 ms later, then exactly
    // one event fires and getFcmToken replies with that same token.
    assertEquals(listOf<Any?>(), dart.events)
    runLooper()
    assertEquals(listOf("fcmToken"), dart.events)
    assertTrue(served!!.isNotEmpty())
    assertEquals(listOf(served), dart.call("getFcmToken"))
  }

  @Test fun topicsWaitForTheToken() {
    val dart = DartSide()
    val topics = mapOf("TopicsArray" to listOf("clinic", "news"))
    // Before the token arrives, setTopics replies fcmToken is empty and subscribes to nothing.
    assertEquals(listOf("fcmToken is empty"), dart.call("setTopics", topics))
    assertFalse(messaging.subscribedTopics.contains("clinic"))
    runLooper()
    val set = dart.call("setTopics", topics)
    // A name with a space fails topic validation, and the reply lists only the failed topics;
    // clinic, in the same call, is still subscribed.
    val failedSet = dart.call("setTopics", mapOf("TopicsArray" to listOf("clinic", "bad topic")))
    val removed = dart.call("removeTopics", mapOf("TopicsArray" to listOf("news")))
    val failedRemove = dart.call("removeTopics", mapOf("TopicsArray" to listOf("bad topic")))
    // Each answer waits for its subscription tasks.
    runLooper()
    assertEquals(listOf("Set all topics, Success!"), set)
    assertEquals(listOf("Set [bad topic] to topic, Failed!"), failedSet)
    assertEquals(listOf("Remove all topics, Success!"), removed)
    assertEquals(listOf("Remove [bad topic] from topic, Failed!"), failedRemove)
    assertTrue(messaging.subscribedTopics.contains("clinic"))
    assertFalse(messaging.subscribedTopics.contains("news"))
    // With no arguments, removeTopics replies fcmToken is empty even though the token has arrived.
    assertEquals(listOf("fcmToken is empty"), dart.call("removeTopics"))
  }

  @Test fun payloadsFromIntentsAndBroadcast() {
    // A launch intent with type basic hands over its Normal_Notification string as the payload,
    // unchanged.
    val dart = DartSide(Intent().putExtra("Normal_Notification", "{\"id\":1}").putExtra("type", "basic"))
    assertEquals(listOf("{\"id\":1}"), dart.call("getPayload"))
    // clearPayload replies null and leaves an empty string behind, not null.
    assertEquals(listOf(null), dart.call("clearPayload"))
    assertEquals(listOf(""), dart.call("getPayload"))
    // A new intent whose type is not basic emits nothing; a basic one becomes a JSON payload with
    // title as a field and emits receivePayload.
    dart.controller.newIntent(Intent().putExtra("type", "call"))
    assertEquals(listOf<Any?>(), dart.events)
    dart.controller.newIntent(Intent().putExtra("type", "basic").putExtra("title", "hi"))
    assertEquals(listOf("receivePayload"), dart.events)
    assertEquals("hi", JSONObject(dart.call("getPayload").single() as String).get("title"))
    // The broadcast names this package, as PushMessagingService's does, so that it reaches the
    // activity's receiver.
    context.sendBroadcast(Intent("io.elvador.sparkcall").setPackage(context.packageName)
            .putExtra("Normal_Notification", "{\"id\":2}"))
    runLooper()
    assertTrue("receiveNotification" in dart.events)
    assertEquals(listOf("{\"id\":2}"), dart.call("getPayload"))
  }

  @Test fun authorizationAndSettings() {
    val dart = DartSide()
    // checkAuthorization replies null and reports through events: authorized while notifications
    // are enabled, authDenied once they are turned off.
    assertEquals(listOf(null), dart.call("checkAuthorization"))
    shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    dart.call("checkAuthorization")
    assertEquals(listOf("authorized", "authDenied"), dart.events)
    // goToSetting opens the system notification settings page for this package.
    assertEquals(listOf(null), dart.call("goToSetting"))
    val settings = shadowOf(dart.activity).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
    assertEquals(context.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test fun hangsUpFinishes() {
    val dart = DartSide()
    // hangsUp replies null and finishes the activity.
    assertEquals(listOf(null), dart.call("hangsUp"))
    assertTrue(dart.activity.isFinishing)
  }
}
