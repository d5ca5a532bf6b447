package com.meldelix.sdk.msc;

/**
 * Told the new cross-promo badge count and the server's modify time ("mdt") that goes with it.
 */
public interface XPromoBadgeCountListener {

  public void updateCount(int count, String modifyTime);
}
