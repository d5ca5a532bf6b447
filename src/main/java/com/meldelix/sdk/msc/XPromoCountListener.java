package com.meldelix.sdk.msc;

/**
 * Told the new count of the cross-promo inbox or button.
 */
public interface XPromoCountListener {

  public void updateCount(int count);
}
