/*
 * Broadcast receiver that starts beacon scanning each time Bluetooth reports it has turned on. It
 * logs every broadcast and ignores all other actions and states.
 */
package eu.sollatix.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.sollatix.sdk.LimeEngage;
import eu.sollatix.sdk.tools.Logger;

/**
 * Starts beacon scanning every time Bluetooth is turned on
 */
public class BluetoothOnOffReceiver extends BroadcastReceiver {

    public static final String TAG = BluetoothOnOffReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(TAG, "onReceive");
        // The extra defaults to ERROR when it is absent, which never equals STATE_ON, so a state
        // change without a state does nothing.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
            try {
                LimeEngage.with(context).startScanning();
            } catch (IllegalStateException ignored) {
                // An IllegalStateException from starting the scan is logged and dropped, so the
                // receiver finishes without crashing.
                Logger.w(TAG, "No APP_KEY specified, start scanninng ignored");
            }
        }
    }
}
