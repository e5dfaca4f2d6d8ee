/*
 * Handles taps on the incoming-call notification's actions. onReceive checks the broadcast, opens
 * CallPreferences and passes the action and call bundle to performClickAction. That method either
 * opens MainActivity as an answer or clears the new-call flag, and both paths then stop
 * HandsUpNotificationService.
 */
package io.elvador.wanfang_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class HandsUpNotificationActionReceiver extends BroadcastReceiver {
    private final String logTag = "HandsUpNotificationActionReceiver";

    /**
     * Checks for null so that the early-exit path in onReceive can call it with a null context.
     */
    private final void stopCallService(Context context) {
        if (context != null) {
            Intent serviceIntent = new Intent(context, HandsUpNotificationService.class);
            context.stopService(serviceIntent);
        }
    }

    private final void performClickAction(Context context, String action, Bundle bundle) {
        Log.e(this.logTag, "performClickAction : " + action);
        Log.e(this.logTag, "performClickAction context : " + context);
        // Answering opens MainActivity with the call payload, then stops the service.
        if ("Spark_Receive_Action".equals(action)) {
            Intent answerIntent = new Intent(context, MainActivity.class);
            answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answerIntent.putExtra("New_Call_Answer", "CallAnswer");
            answerIntent.putExtra("Spark_FCM_Data", bundle);
            context.startActivity(answerIntent);
            stopCallService(context);
            return;
        }
        // Any other action leaves the service running.
        if ("Spark_Cancel_Action".equals(action)) {
            CallPreferences.instance.setNewCall(false);
            stopCallService(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getExtras() == null || context == null) {
            stopCallService(context);
            return;
        }
        // init must come before the cancel branch, because setNewCall throws when the preferences
        // were never opened in this process.
        CallPreferences.instance.init(context);
        String action = intent.getStringExtra("Spark_Response_Action");
        Bundle data = intent.getBundleExtra("Spark_FCM_Data");
        Log.e(this.logTag, "onReceive1 action : " + action);
        Log.e(this.logTag, "onReceive2 extras : " + intent.getExtras());
        Log.e(this.logTag, "onReceive3 data : " + data);
        // When either the action or the bundle is missing, nothing is acted on and only the
        // service is stopped.
        if (action != null && data != null) {
            performClickAction(context, action, data);
        } else {
            stopCallService(context);
        }
    }
}
