/*
 * Foreground service that shows a full-screen incoming-call notification with decline and answer
 * actions, then ends it after a timeout. onStartCommand reads the call bundle and pulls the caller
 * name from its JSON payload. It then builds the PendingIntents and the channel, starts the
 * countdown and goes foreground. When the countdown finishes it sends a "callTimeOut" broadcast
 * and stops the service, and onDestroy cancels the timer. The timeout length comes from
 * CallPreferences, which the whole process shares.
 */
package io.elvador.wanfang_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import io.elvador.wfh.R;

import java.util.Objects;

import org.json.JSONObject;

public final class HandsUpNotificationService extends Service {
    private final String channelId = "Spark_VoipChannel";
    private final String channelName = "Spark Voip Channel";
    private final int notificationId = 120;
    private final String notificationIdKey = "NOTIFICATION_ID";
    /**
     * Each code is drawn once per service instance in 1000..1998: Math.random() gives [0,1), so
     * 0.5 yields 1000 + 499.5, which is cast down to 1499.
     */
    private final int answerRequestCode;
    private final int cancelRequestCode;
    private final int contentRequestCode;
    private final int fullScreenRequestCode;
    /**
     * Created for each call in startTimeoutTimer and cancelled there or in onDestroy.
     */
    private CountDownTimer timeoutTimer;
    private PendingIntent fullScreenPendingIntent;
    private PendingIntent contentPendingIntent;
    private PendingIntent answerPendingIntent;
    private PendingIntent cancelPendingIntent;

    public HandsUpNotificationService() {
        this.answerRequestCode = (int) ((Math.random() * 999d) + 1000);
        this.cancelRequestCode = (int) ((Math.random() * 999d) + 1000);
        this.contentRequestCode = (int) ((Math.random() * 999d) + 1000);
        this.fullScreenRequestCode = (int) ((Math.random() * 999d) + 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
        }
    }

    private final void createNotificationChannel() {
        // Channels exist only from API 26; on older releases the priority and sound set on the
        // builder in onStartCommand apply instead.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(this.channelId, this.channelName, 4 /* IMPORTANCE_HIGH */);
            notificationChannel.setDescription("Call Notifications");
            notificationChannel.setLockscreenVisibility(1 /* VISIBILITY_PUBLIC */);

            Uri notificationSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringtone);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(4 /* CONTENT_TYPE_SONIFICATION */)
                    .setLegacyStreamType(2 /* STREAM_RING */)
                    .setUsage(2 /* USAGE_VOICE_COMMUNICATION */)
                    .build();

            // A channel's sound cannot be changed once the channel exists, so the ringtone and its
            // ring-stream attributes must be set before createNotificationChannel.
            notificationChannel.setSound(notificationSound, audioAttributes);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
        }
    }

    /**
     * All four PendingIntents carry the same call bundle. With FLAG_UPDATE_CURRENT, a matching
     * existing PendingIntent gets the new extras instead of keeping stale ones. The request codes
     * are what tell the full-screen and content entries apart, since their intents are otherwise
     * the same.
     */
    private final void createPendingIntents(Bundle bundle) {
        Intent fullScreenIntent = new Intent(this, NewCallActivity.class);
        fullScreenIntent.putExtra("Spark_FCM_Data", bundle);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        fullScreenPendingIntent = PendingIntent.getActivity(
                this,
                fullScreenRequestCode,
                fullScreenIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent contentIntent = new Intent(this, NewCallActivity.class);
        contentIntent.putExtra("Spark_FCM_Data", bundle);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        contentPendingIntent = PendingIntent.getActivity(
                this,
                contentRequestCode,
                contentIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Answering goes straight to MainActivity with the same answer marker and payload that the
        // receiver's answer path sets.
        Intent receiveCallIntent = new Intent(this, MainActivity.class);
        receiveCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        receiveCallIntent.putExtra(notificationIdKey, notificationId);
        receiveCallIntent.putExtra("Spark_FCM_Data", bundle);
        receiveCallIntent.putExtra("New_Call_Answer", "CallAnswer");
        receiveCallIntent.setAction("RECEIVE_CALL");

        // Declining goes through HandsUpNotificationActionReceiver, which clears the new-call flag
        // and stops this service.
        Intent cancelCallIntent = new Intent(this, HandsUpNotificationActionReceiver.class);
        cancelCallIntent.putExtra(
                "Spark_Response_Action",
                "Spark_Cancel_Action"
        );
        cancelCallIntent.putExtra(notificationIdKey, notificationId);
        cancelCallIntent.putExtra("Spark_FCM_Data", bundle);
        cancelCallIntent.setAction("CANCEL_CALL");

        answerPendingIntent = PendingIntent.getActivity(
                this,
                answerRequestCode,
                receiveCallIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        cancelPendingIntent = PendingIntent.getBroadcast(
                this,
                cancelRequestCode,
                cancelCallIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Returns null when Remote_Payload is absent or is not JSON, when docName is missing
     * (JSONObject.get throws and the exception is caught), or when docName holds a non-string such
     * as the number 5.
     */
    private final String extractDocName(Bundle bundle) {
        String remotePayload = bundle.getString("Remote_Payload");
        if (remotePayload != null) {
            try {
                JSONObject json = new JSONObject(remotePayload);
                Object docNameValue = json.get("docName");
                if (docNameValue instanceof String) {
                    return (String) docNameValue;
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private final void startTimeoutTimer() {
        long timeoutMillis = 30000;
        // The value is null when CallPreferences was never initialised in this process. Null or 0
        // keeps the 30-second default, while 45.5 gives 45500 ms.
        Float timeoutSeconds = CallPreferences.instance.getTimeoutSeconds();
        if (timeoutSeconds != null && !timeoutSeconds.equals(0F)) {
            timeoutMillis = (long) (timeoutSeconds * 1000);
        }

        // A new call restarts the timeout, so the previous call's timer must not end it.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // The 1000 ms interval only paces onTick, which does nothing, so only onFinish matters.
        timeoutTimer = new CountDownTimer(timeoutMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // The broadcast carries no extras, so listeners learn only that the timeout
                // elapsed; stopSelf then leads to onDestroy.
                Intent callTimeoutIntent = new Intent();
                callTimeoutIntent.setAction("callTimeOut");
                sendBroadcast(callTimeoutIntent);
                stopSelf();
            }
        };

        timeoutTimer.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extra = null;
        if (intent != null && intent.getExtras() != null) {
            extra = intent.getBundleExtra("Spark_FCM_Data");
        }

        if (extra != null) {
            // Without a caller name, no notification or foreground state is created and the system
            // does not restart the service.
            String docName = extractDocName(extra);
            if (docName != null) {
                createPendingIntents(extra);
                createNotificationChannel();

                try {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                    builder.setContentTitle("晨光診所遠距診療來電");
                    // Removing the title word and appending it after a space shows it once,
                    // whether or not docName already ended with it.
                    String cleanedName = docName.replace("醫師", "");
                    builder.setContentText(cleanedName + " 醫師");
                    builder.setSmallIcon(R.drawable.ic_call);
                    builder.setFullScreenIntent(fullScreenPendingIntent, true);
                    builder.setContentIntent(contentPendingIntent);
                    builder.addAction(R.drawable.unanswer_btn, "拒絕", cancelPendingIntent);
                    builder.addAction(R.drawable.answer_btn, "接聽", answerPendingIntent);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setCategory(NotificationCompat.CATEGORY_CALL);
                    builder.setAutoCancel(true);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.ringtone);
                    builder.setSound(soundUri);

                    Notification notification = builder.build();
                    // The timer starts just before startForeground, so if that call throws, the
                    // timer keeps running; the exception is only logged, and the method still
                    // returns START_STICKY.
                    startTimeoutTimer();
                    startForeground(notificationId, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // START_STICKY asks the system to recreate the service after it is killed. It is
                // then restarted with a null intent, which takes the START_NOT_STICKY path.
                return START_STICKY;
            }
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }
}
