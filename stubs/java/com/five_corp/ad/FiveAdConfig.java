/* Stand-in for the FiVE ad SDK (no ad network here): settings given to FiveAd.initialize. */
package com.five_corp.ad;

import java.util.EnumSet;

public class FiveAdConfig {
    public final String appId;
    public EnumSet<FiveAdFormat> formats = EnumSet.allOf(FiveAdFormat.class);
    public boolean isTest = false;

    public FiveAdConfig(String appId) { this.appId = appId; }
}
