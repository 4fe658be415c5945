package eu.sollatix.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import eu.sollatix.sdk.LimeEngage;
import eu.sollatix.sdk.tools.Logger;

public class LocationProvidersChangedReceiver extends BroadcastReceiver{
    public static final String TAG = LocationProvidersChangedReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(TAG, "onReceive");
        String action = intent.getAction();

        // Any other action is ignored. Scanning is restarted only when geofences are enabled.
        if(action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            // Start scanning only on Location providers changes - no new geofences are triggered, no
            // need to start scanning
            LimeEngage limeEngage = LimeEngage.with(context);
            if (limeEngage.getGeofencesAvailability() == LimeEngage.GeofencesAvailability.ENABLED) {
                // startScanning throws IllegalStateException when the app key is missing. It is
                // caught so the broadcast does not crash the app.
                try {
                    limeEngage.startScanning();
                } catch (IllegalStateException ignored) {
                    // TODO send feedback to customer about missing app_key?
                    Logger.w(TAG, "No APP_KEY specified, start scanninng ignored");
                }
            }
        }
    }
}
