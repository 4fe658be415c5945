/*
 * A minimal LimeSDK whose only real job is to wake the main app. Its configuration, reset and
 * ranging calls do nothing and return this, and its visible rules, beacons and geofences are
 * always new empty sets. Only the scan callbacks act: a non-empty result while the main process is
 * not running sends a wake broadcast, limited by a 10-second window.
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

/**
 * Simple implementation of {@link LimeSDK} class.
 * This will just wake up the main app when beacons are seen and the main process is not running.
 *
 */
class RemoteLimeSDK extends LimeSDK {
    /**
     * Starts at 0, so the first wake fires once elapsedRealtime is past the window.
     */
    private long mLastWakeTimestamp;
    /**
     * Milliseconds, because it is compared with elapsedRealtime differences.
     */
    private static final int MIN_WAKE_WINDOW = 10000;

    protected RemoteLimeSDK(Context context) {
        super(context);
    }

    @Override
    public LimeSDK setAppKey(@NonNull String appKey) {
        return this;
    }

    @Override
    public final void reset() {
    }

    @Override
    public LimeSDK setTabletsEnabled(boolean isTabletEnabled) {
        return this;
    }

    @Override
    public void stopScanning() {
        super.stopScanning();
        mScanning = false;
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public LimeSDK enableRanging(LimeBeaconsRangeListener rangeListener) {
        return this;
    }

    @Override
    public LimeSDK enableRanging(LimeBeaconsRangeListener rangeListener, long sampleWindow) {
        return this;
    }

    @Override
    public LimeSDK disableRanging() {
        return this;
    }

    @Override
    public LimeSDK setPriority(@Priority int priority) {
        return this;
    }

    @Override
    public LimeSDK setAutoStartEnabled(boolean autoStartEnabled) {
        return this;
    }

    @Override
    public void setGeofencesEnabled(boolean isGeofencesEnabled) {
    }

    @Override
    public LimeSDK setPeriodsFor(@Priority int priority, long scanPeriod, long betweenScanPeriod) {
        return this;
    }

    @Override
    public LimeSDK setLocationUpdateAccuracy(int locationUpdateAccuracy) {
        return this;
    }

    @Override
    public LimeSDK setLocationUpdateInterval(int locationUpdateInterval) {
        return this;
    }

    @Override
    public Collection<LimeRule> getVisibleRules() {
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
        // Both conditions must hold: empty scans never wake the app, and neither does a running
        // main process.
        if (!scannedBeacons.isEmpty() && !Tools.isMainProcessRunning(mContext)) {
            wakeMainApp();
        }
    }

    @Override
    protected void onBeaconsRanged(Collection<IBeacon> rangedBeacons) {
        if (!rangedBeacons.isEmpty() && !Tools.isMainProcessRunning(mContext)) {
            wakeMainApp();
        }
    }

    /**
     * Example: with the last wake at 5000 and the time now 12000, the gap is 7000 and nothing is
     * sent. At 15001 the gap is 10001, so the broadcast goes out and 15001 becomes the new last
     * wake. A gap of exactly 10000 does not fire.
     */
    protected void wakeMainApp() {
        long currentTimestamp = SystemClock.elapsedRealtime();
        if (currentTimestamp - mLastWakeTimestamp > MIN_WAKE_WINDOW) {
            Logger.i(TAG, "Waking Main App");
            // The action is the app's package name followed by ".ACTION_WAKE".
            mContext.sendBroadcast(new Intent(mContext.getPackageName() + ".ACTION_WAKE"));
            mLastWakeTimestamp = currentTimestamp;
        }
    }
}
