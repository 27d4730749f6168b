/* Stand-in for Firebase In-App Messaging (no Google cloud here): a displayed in-app message. */
package com.google.firebase.inappmessaging.model;

public class InAppMessage {
    private final CampaignMetadata campaignMetadata;

    public InAppMessage(CampaignMetadata campaignMetadata) { this.campaignMetadata = campaignMetadata; }

    public CampaignMetadata getCampaignMetadata() { return campaignMetadata; }
}
