/* Stand-in for Firebase In-App Messaging (no Google cloud here): keeps the click listeners.
   No campaigns are fetched or displayed; messageClicked() stands in for the message display and
   hands a click to every registered listener on the main thread. */
package com.google.firebase.inappmessaging;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private final List<FirebaseInAppMessagingClickListener> clickListeners = new CopyOnWriteArrayList<>();

    private FirebaseInAppMessaging() {}

    /**
     * Needs no FirebaseApp here; the real one throws if none is initialized.
     */
    public static FirebaseInAppMessaging getInstance() { return INSTANCE; }

    public void addClickListener(FirebaseInAppMessagingClickListener listener) {
        if (listener != null) clickListeners.add(listener);
    }

    public void removeAllListeners() { clickListeners.clear(); }

    /** Display side: the user clicked action on the displayed message. */
    public void messageClicked(InAppMessage message, Action action) {
        Handler main = new Handler(Looper.getMainLooper());
        for (FirebaseInAppMessagingClickListener listener : clickListeners) {
            main.post(() -> listener.messageClicked(message, action));
        }
    }
}
