/* Stand-in for Firebase In-App Messaging (no Google cloud here): a clickable action of a message. */
package com.google.firebase.inappmessaging.model;

public class Action {
    private final String actionUrl;

    public Action(String actionUrl) { this.actionUrl = actionUrl; }

    public String getActionUrl() { return actionUrl; }
}
