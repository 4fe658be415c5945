/*
 * Connects beacon and geofence scanning to rule fetching, content rules, notifications and
 * analytics. The constructor builds the managers and, when given an Application, hooks foreground
 * transitions to log a session start and force a config fetch. startScanning saves the scan
 * periods and asks ConfigFetchService to fetch config and start scanning, starting geofence
 * scanning separately; stopScanning unbinds the service connection and stops both scan services.
 * Scan and transition callbacks feed the beacon and geofence managers, whose found, lost and stale
 * sets drive the rule fetch services and visibility listeners. Rule callbacks update the content
 * manager and pass the combined rules to the content rules listener.
 */
package eu.sollatix.sdk;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;

import eu.sollatix.sdk.analytics.LimeAnalyticsUtils;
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
import eu.sollatix.sdk.tools.ForegroundTransitionDetectingActivityLifecycleCallbacks;
import eu.sollatix.sdk.tools.Logger;
import eu.sollatix.sdk.tools.Tools;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The annotation only lets the class call APIs up to Jelly Bean MR2 without lint errors; it adds
 * no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class MainLimeEngage extends EmptyLimeEngage {

    // managers
    @NonNull
    private BeaconManager mBeaconManager;
    @NonNull
    private GeofenceManager mGeofenceManager;
    @NonNull
    private ContentManager mContentManager;

    @NonNull
    private LimeNotificationBuilder mNotificationBuilder;
    @NonNull
    private LimeAnalyticsUtils mAnalyticsUtils;

    protected MainLimeEngage(Context context) {
        super(context);
        mBeaconManager = new BeaconManager(mContext);
        mGeofenceManager = new GeofenceManager(mContext);
        mContentManager = new ContentManager(mContext);

        mNotificationBuilder = new LimeNotificationBuilder(mContext);
        mAnalyticsUtils = new LimeAnalyticsUtils(mContext);

        // Only an Application can register activity lifecycle callbacks, so with any other Context
        // no session start is logged and no fetch is forced on foreground.
        if (mContext instanceof Application) {
            ((Application) mContext).registerActivityLifecycleCallbacks(new ForegroundTransitionDetectingActivityLifecycleCallbacks(new ForegroundTransitionDetectingActivityLifecycleCallbacks.OnApplicationForegroundTransitionListener() {
                @Override
                public void onApplicationTransitionedToForeground() {
                    BluetoothStatus bluetoothStatus = getBluetoothLeStatus();
                    // The session start records 1 only for ENABLED; any other Bluetooth LE status
                    // records 0.
                    int serviceEnabled = bluetoothStatus == BluetoothStatus.ENABLED ? 1 : 0;
                    mAnalyticsUtils.logSessionStart(serviceEnabled);
                    // Requests a forced config fetch on every return to the foreground, as onReset
                    // also does.
                    ConfigFetchService.setForceFetch(mContext);
                }
            }));
        }
    }

    @Override
    public final void reset() {
        // onReset runs on a new thread because it deletes content-provider data; reset returns at
        // once, so callers cannot tell when the reset has finished.
        new Thread() {
            @Override
            public void run() {
                onReset();
            }
        }.start();
    }

    private void onReset() {
        // Every stored table (analytics, beacons, beacon rules, regions, geofences, geofence
        // rules) is cleared before scanning restarts and the in-memory managers are reset.
        mContext.getContentResolver().delete(AnalyticsContract.CONTENT_URI, null, null);
        mContext.getContentResolver().delete(BeaconContract.CONTENT_URI, null, null);
        mContext.getContentResolver().delete(BeaconRuleContract.CONTENT_URI, null, null);
        mContext.getContentResolver().delete(RegionContract.CONTENT_URI, null, null);
        mContext.getContentResolver().delete(GeofenceContract.CONTENT_URI, null, null);
        mContext.getContentResolver().delete(GeofenceRuleContract.CONTENT_URI, null, null);
        mAnalyticsUtils.getAnalyticsManager().reset();

        // Forcing the fetch and clearing the last geofence update location happen before the
        // restart below, so the restarted scan does not reuse them.
        ConfigFetchService.setForceFetch(mContext);
        LimePrefs.with(mContext).clearLastGeofencesUpdateLocation();
        // Stop then start restarts scanning with the cleared state; an IllegalStateException from
        // startScanning is only logged, so the three managers below are still reset.
        stopScanning();
        try {
            startScanning();
        } catch (IllegalStateException ignored) {
            Logger.w(TAG, "No APP_KEY specified, start scanninng ignored");
        }
        mBeaconManager.reset();
        mGeofenceManager.reset();
        mContentManager.reset();
    }

    @Override
    public void startScanning() {
        // The base call may throw IllegalStateException, as onReset expects, and then the receiver
        // below is never registered.
        super.startScanning();
        registerServiceStartedReceiver();

        // The receiver is registered even when the engine is disabled or checkTablet fails; only
        // the fetch and the scans are skipped.
        if (isEnabled() && checkTablet()) {

            // persist period changes
            commitPeriods();

            // PRIORITY_BACKGROUND starts a background scan, with the background periods.
            ConfigFetchService.fetchConfigStartScanning(mPriority == PRIORITY_BACKGROUND, mContext);
            // Geofence scanning starts only when geofences are enabled, independently of the
            // beacon scan.
            if (isGeofencesEnabled())
                GeofencesService.startScanning(mContext);
        }
    }

    @Override
    public void stopScanning() {
        super.stopScanning();
        unregisterServiceStartedReceiver();
        // setPriority reads this flag to decide whether a priority change needs a restart.
        mScanning = false;

        // Unbinding is guarded because Android throws IllegalArgumentException when unbinding a
        // connection that is not bound.
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        BeaconScanService.stopScanning(mContext);
        // Passes false here, while setGeofencesEnabled passes true when geofences are turned off.
        GeofencesService.stopScanning(mContext, false);
    }

    @Override
    public LimeEngage enableRanging(LimeBeaconsRangeListener rangeListener) {
        // A null window clears any sampling window left by the two-argument overload.
        LimePrefs.with(mContext).setRangingSamplingWindow(null);
        enableRangingInternal(rangeListener);
        return this;
    }

    @Override
    public LimeEngage enableRanging(LimeBeaconsRangeListener rangeListener, long rangeWindow) {
        LimePrefs.with(mContext).setRangingSamplingWindow(rangeWindow);
        enableRangingInternal(rangeListener);
        return this;
    }

    /**
     * Stores the listener in every case, but the start-ranging message goes out only while bound
     * to the scan service.
     */
    public void enableRangingInternal(LimeBeaconsRangeListener rangeListener) {
        mRangeListener = rangeListener;
        if (mBound)
            sendMessage(BeaconScanService.MSG_START_RANGING);
    }

    @Override
    public LimeEngage disableRanging() {
        // The stop message is sent before the listener is cleared; when unbound, only the listener
        // is dropped.
        if (mBound)
            sendMessage(BeaconScanService.MSG_STOP_RANGING);
        mRangeListener = null;
        return this;
    }

    @Override
    public LimeEngage setPriority(@Priority int priority) {
        // The same priority returns early so no needless restart happens.
        if (mPriority == priority) {
            return this;
        }
        mPriority = priority;
        // A restart is needed because startScanning reads mPriority to pick background or
        // foreground periods for the config fetch; when not scanning, the new value is used on the
        // next start.
        if (mScanning) {
            startScanning();
        }

        return this;
    }

    @Override
    public LimeEngage setAutoStartEnabled(boolean autoStartEnabled) {
        super.setAutoStartEnabled(autoStartEnabled);
        // The Bluetooth, boot and location-provider receivers are switched together with
        // auto-start.
        Tools.setComponentEnabled(mContext, BluetoothOnOffReceiver.class, autoStartEnabled);
        Tools.setComponentEnabled(mContext, BootCompletedReceiver.class, autoStartEnabled);
        Tools.setComponentEnabled(mContext, LocationProvidersChangedReceiver.class, autoStartEnabled);
        return this;
    }

    @Override
    public void setGeofencesEnabled(boolean geofencesEnabled) {
        super.setGeofencesEnabled(geofencesEnabled);
        Tools.setComponentEnabled(mContext, GeofencesTransitionHandlerService.class, geofencesEnabled);
        Tools.setComponentEnabled(mContext, LocationUpdateService.class, geofencesEnabled);
        // The location-provider receiver is shared with auto-start: disabling geofences always
        // turns it off, but enabling turns it on only when auto-start is on (geofences on,
        // auto-start off leaves it as it was).
        if (!geofencesEnabled || isAutoStartEnabled())
            Tools.setComponentEnabled(mContext, LocationProvidersChangedReceiver.class, geofencesEnabled);

        // Disabling stops geofence scanning; enabling only re-enables the GeofencesService
        // component, and scanning begins on the next startScanning.
        if (!geofencesEnabled) {
            GeofencesService.stopScanning(mContext, true);
        } else {
            Tools.setComponentEnabled(mContext, GeofencesService.class, true);
        }
    }

    private void commitPeriods() {
        LimePrefs.with(mContext).setPeriod(LimePrefs.PERIOD_BETWEEN_SCAN_B, mBackgroundBetweenScanPeriod);
        LimePrefs.with(mContext).setPeriod(LimePrefs.PERIOD_SCAN_B, mBackgroundScanPeriod);
        LimePrefs.with(mContext).setPeriod(LimePrefs.PERIOD_BETWEEN_SCAN_F, mForegroundBetweenScanPeriod);
        LimePrefs.with(mContext).setPeriod(LimePrefs.PERIOD_SCAN_F, mForegroundScanPeriod);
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
        // The manager compares this scan with earlier ones and then exposes the found, lost and
        // stale sets read below.
        mBeaconManager.onBeaconsMonitored(scannedBeacons);
        Set<IBeacon> found = mBeaconManager.getFoundBeacons();
        Set<IBeacon> lost = mBeaconManager.getLostBeacons();
        Set<IBeacon> stale = mBeaconManager.getStaleBeacons();

        // check if clearing all beacons is needed
        if (scannedBeacons.isEmpty()) {
            onBeaconRulesChanged(new HashSet<BeaconLimeRule>());
        }

        // check if any changes to report
        if (found.isEmpty() && lost.isEmpty()) {
            // With nothing found or lost, the current beacon rules are republished so the content
            // listener still hears each cycle; stale beacons alone never trigger a fetch or a
            // visibility callback.
            onBeaconRulesChanged(mContentManager.getCurrentBeaconRules());
            Logger.d(TAG, "no changes in beacons, ignoring scan cycle");
            return;
        }

        Logger.d(TAG, "Beacons list changed");
        Logger.v(TAG, "found " + Arrays.toString(found.toArray()));
        Logger.v(TAG, "lost " + Arrays.toString(lost.toArray()));
        Logger.v(TAG, "stale " + Arrays.toString(stale.toArray()));

        // for every change ask for new rules to be fetched
        BeaconRulesFetchService.handleBeaconsChanged(found, lost, stale, mContext);

        // notify subscribed listener that visible beacons have changed
        if (mBeaconsVisibilityListener != null) {
            mBeaconsVisibilityListener.onBeaconsVisibilityChanged(found, lost, stale);
        }
    }

    @Override
    protected void onBeaconsRanged(Collection<IBeacon> rangedBeacons) {
        // Ranged beacons are forwarded only when a listener was set through enableRanging.
        if (mRangeListener != null) {
            mRangeListener.onBeaconsRanged(rangedBeacons);
        }
    }

    @Override
    public Collection<Geofence> getVisibleGeofences() {
        return mGeofenceManager.getVisibleGeofences();
    }

    @Override
    public void onGeofencesTransition(Collection<Geofence> transitionedGeofences, boolean visible, Location triggeringLocation) {

        mGeofenceManager.onGeofencesTransition(transitionedGeofences, visible);
        Set<Geofence> found = mGeofenceManager.getFoundGeofences();
        Set<Geofence> lost = mGeofenceManager.getLostGeofences();
        Set<Geofence> stale = mGeofenceManager.getStaleGeofences();

        // Same rule as for beacons, but there is no clearing step for an empty transition.
        if (found.isEmpty() && lost.isEmpty()) {
            onGeofenceRulesChanged(mContentManager.getCurrentGeofenceRules());
            Logger.d(TAG, "no changes in geofence, ignoring transitioned geofences");
            return;
        }

        Logger.d(TAG, "Geofences list changed");
        Logger.v(TAG, "found " + Arrays.toString(found.toArray()));
        Logger.v(TAG, "lost " + Arrays.toString(lost.toArray()));
        Logger.v(TAG, "stale " + Arrays.toString(stale.toArray()));

        // for every change ask for new rules to be fetched
        GeofenceRulesFetchService.handleGeofencesChanged(found, lost, stale, triggeringLocation, mContext);

        // notify subscribed listener that visible geofences have changed
        if (mGeofencesVisibilityListener != null) {
            mGeofencesVisibilityListener.onGeofencesVisibilityChanged(found, lost, stale);
        }
    }

    @Override
    public void onNotification(LimeRule rule) {
        Logger.i(TAG, "Notification firing " + rule);
        // Shown when there is no delegate or the delegate approves, so in the suppressed branch
        // the delegate is known to be non-null.
        boolean displayNotification = (mNotificationDelegate == null || mNotificationDelegate.shouldDisplayNotification(rule));
        if (!displayNotification) {
            mNotificationDelegate.onNotificationSurpressed(rule);
            return;
        }
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The rule's long ID is narrowed to int as the notification ID, so a later notification
        // for the same rule replaces the earlier one.
        notificationManager.notify((int) rule.getId(),
                mNotificationBuilder.createNotification(rule));
        // Analytics are logged only for notifications that were actually displayed.
        mAnalyticsUtils.logNotificationShownForContentRule(rule);
        if (mNotificationDelegate != null)
            mNotificationDelegate.onNotificationDisplayed(rule);
    }

    @Override
    public void onBeaconRulesChanged(Collection<BeaconLimeRule> rulesChanged) {
        // The listener receives getCurrentRules, the combined beacon and geofence rules, not just
        // the changed beacon rules.
        mContentManager.setCurrentBeaconRules(rulesChanged);
        if (mContentRulesListener != null) {
            mContentRulesListener.onContentRulesChanged(mContentManager.getCurrentRules());
        }
    }

    @Override
    public void onGeofenceRulesChanged(Collection<GeofenceLimeRule> rulesChanged) {
        // Same as the beacon case: the geofence rules are stored first, then the combined set is
        // reported.
        mContentManager.setCurrentGeofenceRules(rulesChanged);
        if (mContentRulesListener != null) {
            mContentRulesListener.onContentRulesChanged(mContentManager.getCurrentRules());
        }
    }


}
