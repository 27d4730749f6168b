/* Stand-in for Firebase Cloud Messaging (no Google cloud here): a plain service that is never
   bound and never receives tokens or messages. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onNewToken(String token) {}
}
