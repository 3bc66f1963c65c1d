/*
 * Stand-in for the Wazzapps ad SDK, which no package registry serves: an activity that the ads
 * name by getActivityName.
 */
package org.wazzapps.sdk;

public interface WazzTrackedActivity {

    String getActivityName();
}
