/*
 * Receives Firebase Cloud Messaging callbacks; a new registration token is only logged, never
 * stored or sent.
 */
package unbalance;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

//-----------------
// PUSH通知受信サービス
//-----------------
public class MyMessagingService extends FirebaseMessagingService {
    private static final String TAG = FirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "トークン発行");
    }
}
