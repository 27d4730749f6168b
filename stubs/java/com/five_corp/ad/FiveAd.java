/* Stand-in for the FiVE ad SDK (no ad network here): initialize() only keeps the config. */
package com.five_corp.ad;

import android.content.Context;

public final class FiveAd {
    private static FiveAdConfig config;

    private FiveAd() {}

    public static synchronized void initialize(Context context, FiveAdConfig config) {
        if (config == null) throw new IllegalArgumentException("config is null");
        FiveAd.config = config;
    }
}
