// Stand-in for Firebase Cloud Messaging's service: a plain Service that receives messages through
// onMessageReceived; with no servers here, the sender (a test) delivers them by calling it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {}
}
