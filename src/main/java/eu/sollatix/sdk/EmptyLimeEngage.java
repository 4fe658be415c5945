/*
 * Gives a LimeEngage whose app key, tablet, auto-start, geofence and location setters only save
 * values to LimePrefs, while ranging, priority and reset calls do nothing. Every visible-items
 * query returns a new empty set. Scan periods are kept in the inherited fields, and results passed
 * to the monitoring and ranging callbacks are dropped.
 */
package eu.sollatix.sdk;

import android.content.Context;
import android.support.annotation.NonNull;

import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.geofence.Geofence;

import java.util.Collection;
import java.util.HashSet;

/**
 * LimeEngage that only stores settings and reports no beacons, rules or geofences.
 */
public class EmptyLimeEngage extends LimeEngage {
    protected EmptyLimeEngage(Context context) {
        super(context);
    }

    @Override
    public LimeEngage setAppKey(@NonNull String appKey) {
        LimePrefs.with(mContext).setApiKey(appKey);
        return this;
    }

    @Override
    public void reset() {
    }

    @Override
    public LimeEngage setTabletsEnabled(boolean tabletsEnabled) {
        LimePrefs.with(mContext).setTabletsEnabled(tabletsEnabled);
        // Scanning is stopped whenever checkTablet() returns false after the flag is stored; a
        // true result leaves scanning as it was.
        if (!checkTablet()) {
            stopScanning();
        }
        return this;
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
    public LimeEngage setAutoStartEnabled(boolean isAutoStartEnabled) {
        LimePrefs.with(mContext).setAutoStartEnabled(isAutoStartEnabled);
        return this;
    }

    @Override
    public void setGeofencesEnabled(boolean geofencesEnabled) {
        LimePrefs.with(mContext).setGeofencesEnabled(geofencesEnabled);
    }

    @Override
    public LimeEngage setPeriodsFor(@Priority int priority, long scanPeriod, long timeBetweenScansPeriod) {
        // PRIORITY_BACKGROUND selects the background periods; any other value sets the foreground
        // periods.
        if (priority == PRIORITY_BACKGROUND) {
            mBackgroundBetweenScanPeriod = timeBetweenScansPeriod;
            mBackgroundScanPeriod = scanPeriod;
        } else {
            mForegroundBetweenScanPeriod = timeBetweenScansPeriod;
            mForegroundScanPeriod = scanPeriod;
        }

        // startScanning is called again only when the changed periods belong to the current
        // priority and scanning is on. For example, setting background periods while mPriority
        // holds another value just stores them.
        if (mPriority == priority && mScanning) {
            startScanning();
        }
        return this;
    }

    @Override
    public LimeEngage setLocationUpdateAccuracy(int accuracy) {
        LimePrefs.with(mContext).setLocationUpdateAccuracy(accuracy);
        return this;
    }

    @Override
    public LimeEngage setLocationUpdateInterval(int interval) {
        LimePrefs.with(mContext).setLocationUpdateInterval(interval);
        return this;
    }

    @Override
    public Collection<LimeRule> getVisibleRules() {
        // A fresh set per call, so callers may modify it without affecting later results.
        return new HashSet<>();
    }

    @Override
    public Collection<IBeacon> getVisibleBeacons() {
        return new HashSet<>();
    }

    /**
     * Ignores scan results, so nothing is tracked or logged.
     */
    @Override
    protected void onBeaconsMonitored(Collection<IBeacon> scannedBeacons) {

    }

    @Override
    protected void onBeaconsRanged(Collection<IBeacon> beacons) {

    }

    @Override
    public Collection<Geofence> getVisibleGeofences() {
        return new HashSet<>();
    }
}
