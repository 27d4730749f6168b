/* Stand-in for Firebase In-App Messaging (no Google cloud here): told when the user clicks an
   action of a displayed in-app message. */
package com.google.firebase.inappmessaging;

import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

public interface FirebaseInAppMessagingClickListener {
    void messageClicked(InAppMessage inAppMessage, Action action);
}
