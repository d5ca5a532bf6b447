package com.meldelix.sdk.util;

/**
 * Told once whether the javascript bridge is broken on this device.
 */
public interface BridgeTestListener {

    public void testResult(boolean isBridgeBroken);
}
