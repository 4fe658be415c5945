/*
 * An engine variant whose setters and reset do nothing and whose visibility queries return new
 * empty sets. It only registers the service-started receiver and manages the service binding. When
 * monitored or ranged beacons are non-empty and the main process is not running, it broadcasts a
 * wake intent to the main app, at most once every 10 seconds.
 */
package eu.sollatix.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.geofence.Geofence;
import eu.sollatix.sdk.tools.Logger;
import eu.sollatix.sdk.tools.Tools;

import java.util.Collection;
import java.util.HashSet;

class RemoteLimeEngage extends LimeEngage {

    /**
     * Minimum gap of 10 000 ms between two wake broadcasts.
     */
    private static final int MIN_WAKE_WINDOW = 10 * 1000;

    /**
     * The elapsedRealtime value of the last broadcast, starting at 0, so a call at 5 000 ms after
     * boot (5 000 is not over 10 000) sends nothing.
     */
    private long mLastWakeTimestamp;

    protected RemoteLimeEngage(Context context) {
        super(context);
    }

    @Override
    public LimeEngage setAppKey(@NonNull String appKey) {
        return this;
    }

    @Override
    public final void reset() {/* no-op */}

    @Override
    public LimeEngage setTabletsEnabled(boolean tabletsEnabled) {
        return this;
    }

    @Override
    public void startScanning() throws IllegalStateException {
        super.startScanning();
        // Registers the receiver only; no scan service is started here.
        registerServiceStartedReceiver();
    }

    @Override
    public void stopScanning() {
        super.stopScanning();
        unregisterServiceStartedReceiver();
        mScanning = false;

        // Unbinding is guarded because Android throws when unbinding a connection that is not
        // bound.
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public LimeEngage enableRanging(LimeBeaconsRangeListener rangeListener) {
        return this;
    }

    @Override
    public LimeEngage enableRanging(LimeBeaconsRangeListener rangeListener, long rangeWindow) {
        return this;
    }

    @Override
    public LimeEngage disableRanging() {
        return this;
    }

    @Override
    public LimeEngage setPriority(@Priority int priority) {
        return this;
    }

    @Override
    public LimeEngage setAutoStartEnabled(boolean autoStartEnabled) {
        return this;
    }

    @Override
    public void setGeofencesEnabled(boolean geofencesEnabled) {
    }

    @Override
    public LimeEngage setPeriodsFor(@Priority int priority, long scanPeriod, long betweenScansPeriod) {
        return this;
    }

    @Override
    public LimeEngage setLocationUpdateAccuracy(int locationUpdateAccuracy) {
        return this;
    }

    @Override
    public LimeEngage setLocationUpdateInterval(int locationUpdateInterval) {
        return this;
    }

    @Override
    public Collection<LimeRule> getVisibleRules() {
        // Each call returns a new empty set.
        return new HashSet<>();
    }

    @Override
    public Collection<IBeacon> getVisibleBeacons() {
        return new HashSet<>();
    }

    @Override
    public Collection<Geofence> getVisibleGeofences() {
        return new HashSet<>();
    }

    @Override
    protected void onBeaconsMonitored(Collection<IBeacon> scannedBeacons) {
        // Perform wake
        if (!scannedBeacons.isEmpty() && !Tools.isMainProcessRunning(mContext))
            wakeMainApp();
    }

    @Override
    protected void onBeaconsRanged(Collection<IBeacon> rangedBeacons) {
        // Perform wake
        if (!rangedBeacons.isEmpty() && !Tools.isMainProcessRunning(mContext))
            wakeMainApp();
    }

    protected void wakeMainApp() {
        final long currentTime = SystemClock.elapsedRealtime();
        // Strictly greater: with the last wake at 20 000, a call at 28 000 (gap 8 000) is skipped,
        // while a call at 31 000 (gap 11 000) broadcasts.
        if (currentTime - mLastWakeTimestamp > MIN_WAKE_WINDOW) {
            Logger.i(TAG, "Waking Main App");
            // The action is the package name plus ".ACTION_WAKE"; the timestamp moves only when a
            // broadcast is actually sent.
            mContext.sendBroadcast(new Intent(mContext.getPackageName() + ".ACTION_WAKE"));
            mLastWakeTimestamp = currentTime;
        }
    }
}
