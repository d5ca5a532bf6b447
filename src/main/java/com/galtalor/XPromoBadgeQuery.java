/*
 * Polls the badge count for a game's cross-promotion entry and passes it to a native object.
 * getBadgeCount reads two stored modify times from the activity's preferences, passing null for
 * any that is absent, and starts an MSCCounter query with this object as the listener. updateCount
 * then forwards the count to native code on the GL thread.
 */
package com.galtalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.meldelix.sdk.msc.MSCCounter;
import com.meldelix.sdk.msc.XPromoBadgeCountListener;

public class XPromoBadgeQuery implements XPromoBadgeCountListener {

  private String mGameId = null;
  private int delegate = 0;

  private static final String TAG = "XPromoBadgeQuery";

  private static final String MSC_BADGE_PRE_VIEWED_KEY = "prevViewedModifyTime";
  private static final String MSC_BADGE_PRE_MOD_KEY = "prevModifyTime";

  public XPromoBadgeQuery(String gameId, int delegate){
    mGameId = gameId;
    this.delegate = delegate;
  }
  
  /**
   * Any exception thrown while reading the preferences or starting the query is logged and not
   * rethrown to the caller.
   */
  public void getBadgeCount() {
    try {
      SharedPreferences prefs = VerdeActivity.getActivity().getSharedPreferences(
          "XPromoActivity_Prefs", Context.MODE_PRIVATE);
      String prevModifyTime = null;
      String prevViewedModifyTime = null;

      if (prefs.contains(MSC_BADGE_PRE_MOD_KEY)) {
        prevModifyTime = prefs.getString(MSC_BADGE_PRE_MOD_KEY, null);
      }

      if (prefs.contains(MSC_BADGE_PRE_VIEWED_KEY)) {
        prevViewedModifyTime = prefs.getString(MSC_BADGE_PRE_VIEWED_KEY, null);
      }

      MSCCounter counter = new MSCCounter();
      counter.getBadgeCount(mGameId, prevModifyTime, prevViewedModifyTime, this);
    } catch (Exception e) {
      Log.e(TAG, "Error trying to poll for badge count", e);
    }
  }

  @Override
  public void updateCount(final int newCount, String prevModifyTime) {
    // A delegate of zero means there is no native target, so the count is dropped.
    if (delegate != 0) {
      // The native callback runs on the GL thread, not the thread that delivered the count;
      // prevModifyTime is not stored.
      VerdeActivity.getActivity().runOnThread(new Runnable() {
        public void run() {
          callback(delegate, newCount);
        }
      }, VerdeActivity.GL_THREAD);
    }
    
  }
  
  native void callback(int objcObject, int count);

}
