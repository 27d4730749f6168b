/* Stand-in for the FiVE ad SDK (no ad network here): the ad formats an app can use. */
package com.five_corp.ad;

public enum FiveAdFormat {
    CUSTOM_LAYOUT,
    VIDEO_REWARD
}
