/*
 * Stand-in for the AdMob banner, an ad service that is not rebuilt here: it shows no ads.
 */
package com.callavia.app;

import android.app.Activity;

public class Admob {
    private boolean bAdsEnabled = false;

    public void setAdsEnabled(boolean bEnabled, Activity activity) {
        bAdsEnabled = bEnabled;
    }
}
