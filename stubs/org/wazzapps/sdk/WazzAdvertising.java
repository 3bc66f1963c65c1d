/*
 * Stand-in for the Wazzapps ad SDK, which no package registry serves: loadAd readies a pretend ad
 * at once, showAd only logs that it shows it and uses it up. No real ad is fetched or shown.
 */
package org.wazzapps.sdk;

import android.app.Activity;
import android.util.Log;

public class WazzAdvertising {

    private Activity activity;
    private boolean ready = false;

    public WazzAdvertising(Activity activity) {
        this.activity = activity;
    }

    public void loadAd(boolean preload) {
        ready = true;
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd() {
        Log.i("WazzAdvertising", "ad shown in " + ((WazzTrackedActivity) activity).getActivityName());
        ready = false;
    }
}
