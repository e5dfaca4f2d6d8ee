package io.elvador.wanfang_app

import android.content.Intent
import android.os.Looper

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the Flutter side: launches MainActivity, listens on its event channel and calls its methods. */
class DartSide(intent: Intent? = null) {
  val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  val activity: MainActivity = controller.get()
  val events = ArrayList<Any?>()
  /**
   * Fails at once when the activity made no engine.
   */
  private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

  init {
    messenger.listen("io.elvador.wfh/callEvent") { events.add(it) }
  }

  /** The replies to one call; empty when none is sent. */
  fun call(method: String, arguments: Any? = null): List<Any?> {
    val replies = ArrayList<Any?>()
    // A reply that waits for a task is added only after runLooper.
    messenger.invokeMethod("io.elvador.wfh/callMethod", method, arguments) { replies.add(it) }
    return replies
  }

  companion object {
    /**
     * Also runs delayed tasks, moving the clock up to each one.
     */
    fun runLooper() = shadowOf(Looper.getMainLooper()).runToEndOfTasks()
  }
}
