/*
 * Starts beacon scanning through LimeEngage when its broadcast arrives. An IllegalStateException
 * from startScanning is caught and only logged, so the receiver returns without scanning.
 */
package eu.sollatix.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.sollatix.sdk.LimeEngage;
import eu.sollatix.sdk.tools.Logger;

/**
 * Starts beacon scanning every time the device has been booted
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    public static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(TAG, "onReceive");
        try {
            LimeEngage.with(context).startScanning();
        } catch (IllegalStateException ignored) {
            Logger.w(TAG, "No APP_KEY specified, start scanninng ignored");
        }
    }
}
