/*
 * Drives an incoming call end to end under Robolectric: a push or a start command reaches
 * HandsUpNotificationService, which posts a heads-up notification and counts down a time-out,
 * while the call screen, the notification actions and MainActivity answer, decline or let the call
 * lapse. Each test builds components with the same bundle shape, a JSON string under
 * "Remote_Payload" inside a "Spark_FCM_Data" extra, and then checks what the shadows recorded:
 * broadcasts, started and stopped services and activities, and events heard on the Dart side. Time
 * passes only when the main looper is idled, so every timing check is exact to the millisecond.
 */
package io.elvador.wanfang_app

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.google.firebase.messaging.RemoteMessage

import io.elvador.wanfang_app.DartSide.Companion.runLooper
import io.elvador.wfh.R

import java.time.Duration

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * A payload carrying only docName, which the notification and the call screen show in the spaced
   * form asserted below.
   */
  private val docPayload = "{\"docName\":\"王醫師\"}"

  @Before fun freshPreferences() {
    // CallPreferences is a process-wide singleton; point it at this test's preferences.
    CallPreferences.instance.init(context)
  }

  /**
   * Wraps a payload the way PushMessagingService does: the JSON string under Remote_Payload in a
   * bundle, and that bundle under Spark_FCM_Data.
   */
  private fun callData(payload: String) = Bundle().apply { putString("Remote_Payload", payload) }

  private fun callIntent(payload: String) = Intent().putExtra("Spark_FCM_Data", callData(payload))

  /**
   * Creates the service and delivers one start command with start id 1; later commands in these
   * tests use id 2 on the same running instance.
   */
  private fun startCall(payload: String): HandsUpNotificationService =
          Robolectric.buildService(HandsUpNotificationService::class.java, callIntent(payload)).create().startCommand(0, 1).get()

  /**
   * The service ends the ringing by broadcasting the bare action callTimeOut; any such broadcast
   * sent so far counts.
   */
  private fun timedOut() = shadowOf(context).broadcastIntents.any { it.action == "callTimeOut" }

  private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  /**
   * Takes the oldest stop request recorded on the application, so each call checks one stop, in
   * order.
   */
  private fun assertServiceStopped() =
          assertEquals(HandsUpNotificationService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)

  private fun lockScreen() =
          shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

  @Test fun timeoutFromDartEndsTheRinging() {
    // A TimeOutValue of 45.5 seconds becomes a 45 500 ms countdown: no broadcast at 45 499 ms, the
    // broadcast at exactly 45 500 ms, and then the service stops itself; the call replies null.
    assertEquals(listOf(null), DartSide().call("setTimeOut", mapOf("TimeOutValue" to 45.5)))
    val service = startCall(docPayload)
    idleFor(45_499)
    assertFalse(timedOut())
    idleFor(1)
    assertTrue(timedOut())
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test fun timeoutDefaultsTo30SecondsFromTheLatestCall() {
    val service = startCall(docPayload)
    idleFor(20_000)
    // A second start command 20 s in restarts the 30 s default countdown, so the time-out lands 50
    // s after the first start, not 30 s.
    service.onStartCommand(callIntent(docPayload), 0, 2)
    idleFor(29_999)
    assertFalse(timedOut())
    idleFor(1)
    assertTrue(timedOut())
  }

  @Test fun callPostsHeadsUpNotification() {
    val service = startCall(docPayload)
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("晨光診所遠距診療來電", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("王 醫師", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    // The notification uses Spark_VoipChannel and has two actions, decline first and answer
    // second, plus a full-screen intent that opens NewCallActivity.
    assertEquals("Spark_VoipChannel", notification.channelId)
    assertEquals(listOf("拒絕", "接聽"), notification.actions.map { it.title.toString() })
    assertEquals(NewCallActivity::class.java.name,
            shadowOf(notification.fullScreenIntent).savedIntent.component!!.className)
    // The channel rings with the raw resource that its sound names.
    val sound = context.getSystemService(NotificationManager::class.java).getNotificationChannel("Spark_VoipChannel").sound
    // The channel's sound URI ends in a raw resource id; reading one byte proves that the resource
    // exists and is not empty.
    assertTrue(context.resources.openRawResource(sound.lastPathSegment!!.toInt()).use { it.read() } >= 0)
    // A payload with no docName leads to no foreground notification.
    assertNull(shadowOf(startCall("{\"type\":\"call\"}")).lastForegroundNotification)

    // A second call to the running service rings with its own data behind every tap.
    val nextPayload = "{\"docName\":\"李醫師\"}"
    service.onStartCommand(callIntent(nextPayload), 0, 2)
    val next = shadowOf(service).lastForegroundNotification
    assertEquals("李 醫師", next.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    // All four tap targets, the full-screen intent, the content intent and both actions, must
    // carry the newest payload, so a PendingIntent still holding the first call's extras would
    // fail here.
    val taps = listOf(next.fullScreenIntent, next.contentIntent) + next.actions.map { it.actionIntent }
    assertEquals(List(4) { nextPayload },
            taps.map { shadowOf(it).savedIntent.getBundleExtra("Spark_FCM_Data")!!.getString("Remote_Payload") })
  }

  @Test fun callScreenAnswersDeclinesAndTimesOut() {
    // Locks the keyguard first, so the call screen is created as it would be on a locked device.
    lockScreen()
    val intent = callIntent(docPayload)
    val answered = Robolectric.buildActivity(NewCallActivity::class.java, intent).setup().get()
    // Only this app's own time-out broadcast may end the screen.
    assertTrue(shadowOf(context).registeredReceivers.single { it.intentFilter.hasAction("callTimeOut") }
            .flags and Context.RECEIVER_NOT_EXPORTED != 0)
    assertEquals("王 醫師", answered.findViewById<TextView>(R.id.nameTextView).text.toString())
    // Answering starts MainActivity with New_Call_Answer set to CallAnswer and the same payload,
    // leaves the new-call flag true, stops the ringing service and finishes the screen.
    answered.findViewById<View>(R.id.answerButton).performClick()
    val main = shadowOf(context).nextStartedActivity
    assertEquals(MainActivity::class.java.name, main.component!!.className)
    assertEquals("CallAnswer", main.getStringExtra("New_Call_Answer"))
    assertEquals(docPayload, main.getBundleExtra("Spark_FCM_Data")!!.getString("Remote_Payload"))
    assertEquals(true, CallPreferences.instance.consumeNewCallFlag())
    assertServiceStopped()
    assertTrue(answered.isFinishing)

    val declined = Robolectric.buildActivity(NewCallActivity::class.java, intent).setup().get()
    // Declining leaves the new-call flag false and finishes the screen.
    declined.findViewById<View>(R.id.cancelButton).performClick()
    assertEquals(false, CallPreferences.instance.consumeNewCallFlag())
    assertTrue(declined.isFinishing)

    val unanswered = Robolectric.buildActivity(NewCallActivity::class.java, intent).setup().get()
    // An unanswered screen finishes only once the callTimeOut broadcast is delivered, which needs
    // the looper to run.
    context.sendBroadcast(Intent("callTimeOut"))
    runLooper()
    assertTrue(unanswered.isFinishing)
  }

  @Test fun notificationActionsDeclineOrAnswer() {
    val notification = shadowOf(startCall(docPayload)).lastForegroundNotification
    // The flag is set to true first, so the decline action, actions[0], has to turn it false.
    CallPreferences.instance.setNewCall(true)
    notification.actions[0].actionIntent.send()
    runLooper()
    assertEquals(false, CallPreferences.instance.consumeNewCallFlag())
    assertServiceStopped()
    // A broadcast to the action receiver with no Spark_Response_Action still stops the ringing
    // service.
    context.sendBroadcast(Intent(context, HandsUpNotificationActionReceiver::class.java))
    runLooper()
    assertServiceStopped()
    // The answer action, Spark_Receive_Action with the call data, opens MainActivity with that
    // data and stops the service.
    context.sendBroadcast(Intent(context, HandsUpNotificationActionReceiver::class.java)
            .putExtra("Spark_Response_Action", "Spark_Receive_Action")
            .putExtra("Spark_FCM_Data", callData(docPayload)))
    runLooper()
    val main = shadowOf(context).nextStartedActivity
    assertEquals(MainActivity::class.java.name, main.component!!.className)
    assertEquals(docPayload, main.getBundleExtra("Spark_FCM_Data")!!.getString("Remote_Payload"))
    assertServiceStopped()

    // Answered from the notification while the app is in the background, behind the lock screen.
    lockScreen()
    val dart = DartSide()
    // Tells the activity that its UI is hidden, as when the app goes to the background, before the
    // answer arrives as a new intent to the paused activity.
    dart.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
    dart.controller.pause().newIntent(shadowOf(notification.actions[1].actionIntent).savedIntent).resume()
    // The new intent yields one receivePayload event, getPayload returns the call's payload, and
    // the activity may show over the lock screen.
    assertEquals(listOf("receivePayload"), dart.events)
    assertEquals(listOf(docPayload), dart.call("getPayload"))
    assertTrue(shadowOf(dart.activity).showWhenLocked)
    // Only the resume right after the answer shows over the lock screen.
    dart.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
    // A later trip to the background and back, with no answer, turns showWhenLocked off again.
    dart.controller.pause().resume()
    assertFalse(shadowOf(dart.activity).showWhenLocked)
  }

  @Test fun pushRingsACallOrForwardsANotification() {
    val push = Robolectric.buildService(PushMessagingService::class.java).create().get()
    // A push whose type is not basic starts HandsUpNotificationService with the message data as
    // JSON, and that intent alone is enough to ring with the docName.
    push.onMessageReceived(RemoteMessage(mapOf("type" to "call", "docName" to "王醫師")))
    val ring = shadowOf(context).nextStartedService
    val payload = JSONObject(ring.getBundleExtra("Spark_FCM_Data")!!.getString("Remote_Payload")!!)
    assertEquals("王醫師", payload.get("docName"))
    val service = Robolectric.buildService(HandsUpNotificationService::class.java, ring).create().startCommand(0, 1).get()
    assertEquals("王 醫師", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    val dart = DartSide()
    // A basic push goes by broadcast to the running MainActivity instead, which emits
    // receiveNotification and serves the message JSON through getPayload.
    push.onMessageReceived(RemoteMessage(mapOf("type" to "basic", "title" to "hi")))
    runLooper()
    assertTrue("receiveNotification" in dart.events)
    assertEquals("hi", JSONObject(dart.call("getPayload").single() as String).get("title"))
  }
}
