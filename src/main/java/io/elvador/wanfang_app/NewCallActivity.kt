/*
 * Shows an incoming-call screen over the lock screen, with the doctor name taken from the FCM
 * bundle in the launch intent. Answer relaunches MainActivity with "CallAnswer" and the same
 * bundle, which MainActivity.handleCallAnswer picks up. Cancel clears the new-call flag. Both
 * buttons stop HandsUpNotificationService. A "callTimeOut" broadcast closes the screen the same
 * way as cancel. onDestroy stores the intent in savedIntent, and onResume rebinds from it;
 * bindCallData then resets it to null.
 */
package io.elvador.wanfang_app

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import io.elvador.wfh.R

import org.json.JSONObject

class NewCallActivity : Activity(), View.OnClickListener {
  /**
   * Assigned only when the intent carries Spark_FCM_Data, and read again by the answer button.
   */
  lateinit var fcmData: Bundle
  private var savedIntent: Intent? = null
  lateinit var nameTxtView: TextView
  lateinit var answerBtn: ImageButton
  lateinit var cancelBtn: ImageButton

  private val timeOutReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == "callTimeOut") {
        finishAndRemoveTask()
        // When the app is not in the foreground, finishAffinity also closes the other activities
        // of this task.
        if (!CallPreferences.instance.isForeground()) finishAffinity()
      }
    }
  }

  private fun showOverLockScreen() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
      val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
      keyguardManager.requestDismissKeyguard(this, null)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
              (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                      or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                      or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
      )
    }
  }

  private fun bindCallData(intent: Intent?) {
    intent?.getBundleExtra("Spark_FCM_Data")?.let {
      fcmData = it
      // Remote_Payload is parsed as JSON. A missing or non-string docName leaves the name text
      // unchanged.
      val jsonFcm = fcmData.getString("Remote_Payload")?.let { JSONObject(it) }
      val docName = jsonFcm?.get("docName") as? String
      docName?.let {
        // The suffix is stripped first and then appended once after a space, so a name that
        // already ends with it is not doubled.
        nameTxtView.text = "${it.replace("醫師", "")} 醫師"
      }
    }
    savedIntent = null
    // Removing the bundle from the current intent keeps a later bind from reusing stale call data.
    this.intent.removeExtra("Spark_FCM_Data")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_new_call)
    CallPreferences.instance.init(this)
    showOverLockScreen()
    val iconImageView = findViewById<ImageView>(R.id.avatarImageView)
    nameTxtView = findViewById(R.id.nameTextView)
    answerBtn = findViewById(R.id.answerButton)
    cancelBtn = findViewById(R.id.cancelButton)
    answerBtn.setOnClickListener(this)
    cancelBtn.setOnClickListener(this)
    bindCallData(intent)
    // Not exported: only this app's own "callTimeOut" broadcast can end this screen.
    registerReceiver(timeOutReceiver, IntentFilter("callTimeOut"), RECEIVER_NOT_EXPORTED)
  }

  override fun onClick(v: View?) {
    when (v!!.id) {
      R.id.answerButton -> {
        CallPreferences.instance.setNewCall(true)
        stopService(Intent(this, HandsUpNotificationService::class.java))
        Intent().let {
          it.setClass(this, MainActivity::class.java)
          // NEW_TASK is needed because the activity is started from the application context.
          it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          it.putExtra("New_Call_Answer", "CallAnswer")
          it.putExtra("Spark_FCM_Data", fcmData)
          applicationContext.startActivity(it)
        }
        finish()
      }
      R.id.cancelButton -> {
        CallPreferences.instance.setNewCall(false)
        stopService(Intent(this, HandsUpNotificationService::class.java))
        finishAndRemoveTask()
        if (!CallPreferences.instance.isForeground()) finishAffinity()
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    unregisterReceiver(timeOutReceiver)
    // Kept so that onResume can rebind from this intent.
    savedIntent = intent
  }

  override fun onResume() {
    super.onResume()
    bindCallData(savedIntent)
    CallPreferences.instance.init(this)
  }
}
