package com.obvalin.fcm;

/**
 * Told when the device's push token has been asked for.
 */
public interface FCMTokenInterface {

    void onTokenReceived(String token);

    void onFailure();
}
