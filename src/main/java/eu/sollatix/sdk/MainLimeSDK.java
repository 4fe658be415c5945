/*
 * Connects the SDK's public calls to stored preferences, background services and three managers
 * that track beacons, geofences and rules. Configuration setters write to LimePrefs and, when the
 * change affects active scanning, restart it. startScanning first saves the scan periods, then
 * asks ConfigFetchService to fetch config and start beacon scanning, and starts geofence scanning
 * when that feature is on. Scan and transition callbacks go to BeaconManager or GeofenceManager,
 * whose found, lost and stale sets decide whether rules are fetched again or the current rules are
 * reapplied. Rule changes are stored in ContentManager and reported as one combined collection;
 * notifications are posted unless a delegate suppresses them.
 */
package eu.sollatix.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.data.AnalyticsContract;
import eu.sollatix.sdk.data.BeaconContract;
import eu.sollatix.sdk.data.BeaconLimeRule;
import eu.sollatix.sdk.data.BeaconRuleContract;
import eu.sollatix.sdk.data.GeofenceContract;
import eu.sollatix.sdk.data.GeofenceLimeRule;
import eu.sollatix.sdk.data.GeofenceRuleContract;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.data.RegionContract;
import eu.sollatix.sdk.geofence.Geofence;
import eu.sollatix.sdk.notification.LimeNotificationBuilder;
import eu.sollatix.sdk.service.BeaconRulesFetchService;
import eu.sollatix.sdk.service.BeaconScanService;
import eu.sollatix.sdk.service.BluetoothOnOffReceiver;
import eu.sollatix.sdk.service.BootCompletedReceiver;
import eu.sollatix.sdk.service.ConfigFetchService;
import eu.sollatix.sdk.service.GeofenceRulesFetchService;
import eu.sollatix.sdk.service.GeofencesService;
import eu.sollatix.sdk.service.GeofencesTransitionHandlerService;
import eu.sollatix.sdk.service.LocationProvidersChangedReceiver;
import eu.sollatix.sdk.service.LocationUpdateService;
import eu.sollatix.sdk.tools.Logger;
import eu.sollatix.sdk.tools.Tools;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Full implementation of {@link LimeSDK} class.
 *
 */
class MainLimeSDK extends LimeSDK {
    /**
     * Its found, lost and stale sets are read straight after each onBeaconsMonitored call, so they
     * reflect the latest scan cycle.
     */
    private BeaconManager mBeaconManager;
    private GeofenceManager mGeofenceManager;
    /**
     * Holds the current beacon rules and geofence rules separately; getCurrentRules gives the
     * combined view passed to listeners.
     */
    private ContentManager mContentManager;
    protected LimeNotificationBuilder mNotificationBuilder;

    /**
     * The managers and notification builder are created before the session start is logged, so
     * they exist before any callback can arrive.
     */
    protected MainLimeSDK(Context context) {
        super(context);

        mBeaconManager = new BeaconManager(mContext);
        mGeofenceManager = new GeofenceManager(mContext);
        mContentManager = new ContentManager(mContext);
        mNotificationBuilder = new LimeNotificationBuilder(mContext);
        BluetoothStatus bluetoothStatus = getBluetoothLeStatus();
        // Only BluetoothStatus.ENABLED logs 1; every other status logs 0.
        int bluetoothEnabled = bluetoothStatus == BluetoothStatus.ENABLED ? 1 : 0;
        getAnalyticsUtils().logSessionStart(bluetoothEnabled);
    }

    @Override
    public LimeSDK setAppKey(@NonNull String appKey) {
        LimePrefs.with(mContext).setApiKey(appKey);
        return this;
    }

    /**
     * onReset runs on a new plain thread, so this returns at once and the content resolver deletes
     * do not block the caller.
     */
    @Override
    public final void reset() {
        new Thread() {
            @Override
            public void run() {
                onReset();
            }
        }.start();
    }

    /**
     * Stored data is wiped first, then analytics are reset, a config fetch is forced and the last
     * geofence update location is cleared. Scanning restarts only after that, so the next fetch
     * starts from empty state. The managers are reset last.
     */
    private void onReset() {
        mContext.getContentResolver().delete(AnalyticsContract.CONTENT_URI, null, null);
        mContext.getContentResolver().delete(BeaconContract.CONTENT_URI, null, null);
        mContext.getContentResolver().delete(BeaconRuleContract.CONTENT_URI, null, null);
        mContext.getContentResolver().delete(RegionContract.CONTENT_URI, null, null);
        mContext.getContentResolver().delete(GeofenceContract.CONTENT_URI, null, null);
        mContext.getContentResolver().delete(GeofenceRuleContract.CONTENT_URI, null, null);

        mAnalyticsUtils.getAnalyticsManager().reset();
        ConfigFetchService.setForceFetch(mContext);
        LimePrefs.with(mContext).clearLastGeofencesUpdateLocation();

        // Stopping first drops any service binding and stops both scan services before the
        // restart.
        stopScanning();
        try {
            // An IllegalStateException here is treated as a missing app key: it is logged and
            // scanning stays stopped, while the rest of the reset still runs.
            startScanning();
        } catch (IllegalStateException e) {
            Logger.w(TAG, "No APP_KEY specified, start scanninng ignored");
        }

        mBeaconManager.reset();
        mGeofenceManager.reset();
        mContentManager.reset();
    }

    @Override
    public LimeSDK setTabletsEnabled(boolean isTabletEnabled) {
        LimePrefs.with(mContext).setTabletsEnabled(isTabletEnabled);
        // Turning tablets on only stores the flag; scanning resumes on the next startScanning
        // call.
        if (!checkTablet()) {
            stopScanning();
        }
        return this;
    }

    @Override
    public void startScanning() {
        // Nothing below runs unless the SDK is enabled and checkTablet passes; the base call runs
        // either way.
        super.startScanning();
        if (isEnabled() && checkTablet()) {
            // Periods are persisted before the config fetch starts scanning, so the stored values
            // match the fields. PRIORITY_BACKGROUND selects the background setting, as in
            // setPeriodsFor.
            commitPeriods();
            ConfigFetchService.fetchConfigStartScanning(mPriority == PRIORITY_BACKGROUND, mContext);
            if (isGeofencesEnabled()) {
                // Geofence scanning is started only here, so enabling geofences alone does not
                // start it.
                GeofencesService.startScanning(mContext);
            }
        }
    }

    @Override
    public void stopScanning() {
        super.stopScanning();
        // mBound is cleared after unbinding, so a second stopScanning does not unbind again.
        mScanning = false;
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        BeaconScanService.stopScanning(mContext);
        // false is passed here, while disabling geofences passes true.
        GeofencesService.stopScanning(mContext, false);
    }

    @Override
    public LimeSDK enableRanging(LimeBeaconsRangeListener rangeListener) {
        // A null window is stored, replacing any window saved by the other overload.
        LimePrefs.with(mContext).setRangingSamplingWindow(null);
        enableRangingInternal(rangeListener);
        return this;
    }

    @Override
    public LimeSDK enableRanging(LimeBeaconsRangeListener rangeListener, long sampleWindow) {
        LimePrefs.with(mContext).setRangingSamplingWindow(sampleWindow);
        enableRangingInternal(rangeListener);
        return this;
    }

    /**
     * When no service is bound, only the listener is stored and no start message is sent.
     */
    public void enableRangingInternal(LimeBeaconsRangeListener rangeListener) {
        mRangeListener = rangeListener;
        if (mBound) {
            sendMessage(BeaconScanService.MSG_START_RANGING);
        }
    }

    @Override
    public LimeSDK disableRanging() {
        // The stop message goes out before the listener is cleared.
        if (mBound) {
            sendMessage(BeaconScanService.MSG_STOP_RANGING);
        }
        mRangeListener = null;
        return this;
    }

    @Override
    public LimeSDK setPriority(@Priority int priority) {
        // An unchanged priority returns early, so the same value never restarts scanning.
        if (mPriority == priority) {
            return this;
        }
        mPriority = priority;
        // A new priority only restarts scanning when scanning is already on; otherwise it takes
        // effect on the next startScanning.
        if (mScanning) {
            startScanning();
        }
        return this;
    }

    @Override
    public LimeSDK setAutoStartEnabled(boolean autoStartEnabled) {
        // All three receivers and the stored flag follow the same value.
        Tools.setComponentEnabled(mContext, BluetoothOnOffReceiver.class, autoStartEnabled);
        Tools.setComponentEnabled(mContext, BootCompletedReceiver.class, autoStartEnabled);
        Tools.setComponentEnabled(mContext, LocationProvidersChangedReceiver.class, autoStartEnabled);
        LimePrefs.with(mContext).setAutoStartEnabled(autoStartEnabled);
        return this;
    }

    @Override
    public void setGeofencesEnabled(boolean isGeofencesEnabled) {
        Tools.setComponentEnabled(mContext, GeofencesTransitionHandlerService.class, isGeofencesEnabled);
        Tools.setComponentEnabled(mContext, LocationUpdateService.class, isGeofencesEnabled);
        // the location providers receiver is only enabled here when auto start is enabled
        if (!isGeofencesEnabled || isAutoStartEnabled()) {
            Tools.setComponentEnabled(mContext, LocationProvidersChangedReceiver.class, isGeofencesEnabled);
        }
        if (!isGeofencesEnabled) {
            // Disabling stops geofence scanning right away; enabling only re-enables the
            // GeofencesService component.
            GeofencesService.stopScanning(mContext, true);
        } else {
            Tools.setComponentEnabled(mContext, GeofencesService.class, true);
        }
        LimePrefs.with(mContext).setGeofencesEnabled(isGeofencesEnabled);
    }

    /**
     * Writes all four period fields each time, so the stored periods match the fields at the
     * moment scanning starts.
     */
    private void commitPeriods() {
        LimePrefs.with(mContext).setPeriod(LimePrefs.PERIOD_BETWEEN_SCAN_B, mBackgroundBetweenScanPeriod);
        LimePrefs.with(mContext).setPeriod(LimePrefs.PERIOD_SCAN_B, mBackgroundScanPeriod);
        LimePrefs.with(mContext).setPeriod(LimePrefs.PERIOD_BETWEEN_SCAN_F, mForegroundBetweenScanPeriod);
        LimePrefs.with(mContext).setPeriod(LimePrefs.PERIOD_SCAN_F, mForegroundScanPeriod);
    }

    @Override
    public LimeSDK setPeriodsFor(@Priority int priority, long scanPeriod, long betweenScanPeriod) {
        // PRIORITY_BACKGROUND updates the background periods; any other value updates the
        // foreground ones.
        // A restart happens only when the changed priority is the active one and scanning is on.
        if (priority == PRIORITY_BACKGROUND) {
            mBackgroundBetweenScanPeriod = betweenScanPeriod;
            mBackgroundScanPeriod = scanPeriod;
        } else {
            mForegroundBetweenScanPeriod = betweenScanPeriod;
            mForegroundScanPeriod = scanPeriod;
        }

        // Example: setPeriodsFor(PRIORITY_BACKGROUND, 1000, 5000) while scanning in background
        // sets the scan period to 1000 and the between-scan period to 5000, then startScanning
        // saves them and restarts. The same call during foreground scanning only updates the
        // fields.
        if ((mPriority == priority) && mScanning) {
            startScanning();
        }
        return this;
    }

    @Override
    public LimeSDK setLocationUpdateAccuracy(int locationUpdateAccuracy) {
        LimePrefs.with(mContext).setLocationUpdateAccuracy(locationUpdateAccuracy);
        return this;
    }

    @Override
    public LimeSDK setLocationUpdateInterval(int locationUpdateInterval) {
        LimePrefs.with(mContext).setLocationUpdateInterval(locationUpdateInterval);
        return this;
    }

    @Override
    public Collection<LimeRule> getVisibleRules() {
        return mContentManager.getCurrentRules();
    }

    @Override
    public Collection<IBeacon> getVisibleBeacons() {
        return mBeaconManager.getVisibleBeacons();
    }

    @Override
    protected void onBeaconsMonitored(Collection<IBeacon> scannedBeacons) {
        // The manager must process the scan before the three sets are read.
        mBeaconManager.onBeaconsMonitored(scannedBeacons);
        final Set<IBeacon> foundBeacons = mBeaconManager.getFoundBeacons();
        final Set<IBeacon> lostBeacons = mBeaconManager.getLostBeacons();
        final Set<IBeacon> staleBeacons = mBeaconManager.getStaleBeacons();

        if (scannedBeacons.isEmpty()) {
            // An empty scan clears the beacon rules before the found and lost check runs.
            onBeaconRulesChanged(new HashSet<BeaconLimeRule>());
        }

        // Only found or lost beacons trigger a rules fetch and the listener; stale beacons alone
        // do not.
        if (!foundBeacons.isEmpty() || !lostBeacons.isEmpty()) {
            Logger.d(TAG, "Beacons list changed");
            Logger.v(TAG, "found " + Arrays.toString(foundBeacons.toArray()));
            Logger.v(TAG, "lost " + Arrays.toString(lostBeacons.toArray()));
            Logger.v(TAG, "stale " + Arrays.toString(staleBeacons.toArray()));
            BeaconRulesFetchService.handleBeaconsChanged(foundBeacons, lostBeacons, staleBeacons, mContext);
            if (mBeaconsVisibilityListener != null) {
                mBeaconsVisibilityListener.onBeaconsVisibilityChanged(foundBeacons, lostBeacons, staleBeacons);
            }
        } else {
            // With nothing found or lost, the current beacon rules are set again, which notifies
            // the content rules listener on every quiet cycle.
            onBeaconRulesChanged(mContentManager.getCurrentBeaconRules());
            Logger.d(TAG, "no changes in beacons, ignoring scan cycle");
        }
    }

    @Override
    protected void onBeaconsRanged(Collection<IBeacon> rangedBeacons) {
        if (mRangeListener != null) {
            mRangeListener.onBeaconsRanged(rangedBeacons);
        }
    }

    @Override
    public Collection<Geofence> getVisibleGeofences() {
        return mGeofenceManager.getVisibleGeofences();
    }

    @Override
    public void onGeofencesTransition(Collection<Geofence> transitionedGeofences, boolean entering, Location triggeringLocation) {
        // The entering flag decides how the manager updates the visible geofences before the
        // found, lost and stale sets are read.
        mGeofenceManager.onGeofencesTransition(transitionedGeofences, entering);
        final Set<Geofence> foundGeofences = mGeofenceManager.getFoundGeofences();
        final Set<Geofence> lostGeofences = mGeofenceManager.getLostGeofences();
        final Set<Geofence> staleGeofences = mGeofenceManager.getStaleGeofences();

        // Same rule as for beacons: only found or lost geofences trigger a fetch.
        if (!foundGeofences.isEmpty() || !lostGeofences.isEmpty()) {
            Logger.d(TAG, "Geofences list changed");
            Logger.v(TAG, "found " + Arrays.toString(foundGeofences.toArray()));
            Logger.v(TAG, "lost " + Arrays.toString(lostGeofences.toArray()));
            Logger.v(TAG, "stale " + Arrays.toString(staleGeofences.toArray()));
            // The triggering location goes to the fetch service along with the three sets.
            GeofenceRulesFetchService.handleGeofencesChanged(foundGeofences, lostGeofences, staleGeofences, triggeringLocation, mContext);
            if (mGeofencesVisibilityListener != null) {
                mGeofencesVisibilityListener.onGeofencesVisibilityChanged(foundGeofences, lostGeofences, staleGeofences);
            }
        } else {
            // No change reapplies the stored geofence rules, which also notifies the content rules
            // listener.
            onGeofenceRulesChanged(mContentManager.getCurrentGeofenceRules());
            Logger.d(TAG, "no changes in geofence, ignoring transitioned geofences");
        }
    }

    @Override
    public void onNotification(LimeRule rule) {
        Logger.i(TAG, "Notification firing " + rule);
        // A delegate can veto a rule; when it does, only the suppressed callback runs and no
        // analytics are logged.
        if (mNotificationDelegate != null && !mNotificationDelegate.shouldDisplayNotification(rule)) {
            mNotificationDelegate.onNotificationSurpressed(rule);
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The rule id, cast to int, is the notification id, so posting the same rule again
        // replaces its earlier notification.
        notificationManager.notify((int) rule.getId(), mNotificationBuilder.createNotification(rule));
        getAnalyticsUtils().logNotificationShownForContentRule(rule);

        if (mNotificationDelegate != null) {
            // The displayed callback runs only after the notification is posted and logged.
            mNotificationDelegate.onNotificationDisplayed(rule);
        }
    }

    @Override
    public void onBeaconRulesChanged(Collection<BeaconLimeRule> beaconRules) {
        // Storing comes first, so the listener receives the combined rules that already include
        // this update.
        mContentManager.setCurrentBeaconRules(beaconRules);
        if (mContentRulesListener != null) {
            mContentRulesListener.onContentRulesChanged(mContentManager.getCurrentRules());
        }
    }

    @Override
    public void onGeofenceRulesChanged(Collection<GeofenceLimeRule> geofenceRules) {
        mContentManager.setCurrentGeofenceRules(geofenceRules);
        if (mContentRulesListener != null) {
            mContentRulesListener.onContentRulesChanged(mContentManager.getCurrentRules());
        }
    }
}
