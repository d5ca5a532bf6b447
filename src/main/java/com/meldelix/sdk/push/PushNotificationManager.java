/*
 * Single-instance holder with one constant and no state or behaviour.
 */
package com.meldelix.sdk.push;

public enum PushNotificationManager {
    INSTANCE
}
