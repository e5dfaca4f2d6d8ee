package io.elvador.wanfang_app

import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: launches the app through its manifest and plays the Dart side's first steps. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    // Listening first catches the fcmToken event that the looper run sends.
    messenger.listen("io.elvador.wfh/callEvent") { println("event: $it") }
    // Lets the delayed token arrive before getFcmToken is called.
    shadowOf(Looper.getMainLooper()).runToEndOfTasks()
    messenger.invokeMethod("io.elvador.wfh/callMethod", "getFcmToken", null) { println("getFcmToken reply: $it") }
  }
}
