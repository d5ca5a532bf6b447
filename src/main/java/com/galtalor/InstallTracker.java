/*
 * Reports an app launch for the given game id through the Tracking instance obtained with the
 * current activity.
 */
package com.galtalor;

import com.drarovex.activity.VerdeActivity;
import com.meldelix.oss.casper.Tracking;

public class InstallTracker {

  private static final String TAG = "InstallTracker";
  
  public static void startTracking(String gameId){
    Tracking.getInstance(VerdeActivity.getActivity()).appLaunch(gameId);
  }
}
