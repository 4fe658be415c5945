/*
 * Abstract entry point of the beacon and geofence SDK: it keeps one process-wide instance, reads
 * scan and location settings through LimePrefs, and talks to BeaconScanService over Messenger.
 * startScanning checks for an app key and registers for the service-started broadcast. That
 * broadcast triggers a bind, and once connected the SDK sends MSG_START_MONITORING and re-requests
 * ranging if a listener is set. Replies from the service reach IncomingHandler, which hands beacon
 * lists to the subclass hooks onBeaconsRanged and onBeaconsMonitored.
 */
package eu.sollatix.sdk;

import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;

import eu.sollatix.sdk.analytics.LimeAnalyticsUtils;
import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.data.BeaconLimeRule;
import eu.sollatix.sdk.data.GeofenceLimeRule;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.geofence.Geofence;
import eu.sollatix.sdk.notification.NotificationDelegate;
import eu.sollatix.sdk.service.BeaconScanService;
import eu.sollatix.sdk.service.BluetoothOnOffReceiver;
import eu.sollatix.sdk.service.BootCompletedReceiver;
import eu.sollatix.sdk.service.LocationProvidersChangedReceiver;
import eu.sollatix.sdk.tools.Logger;
import eu.sollatix.sdk.tools.Tools;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;

public abstract class LimeSDK {

    /**
     * Tag for Logger output, including the trace in IncomingHandler.
     */
    protected static final String TAG = LimeSDK.class.getSimpleName();

    /**
     * Result of getBluetoothLeStatus; NOT_SUPPORTED means the device lacks the BLE system feature.
     */
    public enum BluetoothStatus {
        ENABLED, DISABLED, NOT_SUPPORTED
    }

    /**
     * Result of getGeofencesAvailability; DISABLED is chosen before Play Services is checked, so
     * location off wins over a Play Services problem.
     */
    public enum GeofencesAvailability {
        ENABLED, DISABLED, PLAY_SERVICES_ERROR
    }

    public static boolean DEBUG = false;

    protected static LimeSDK instance;
    /**
     * Lazy singleton: the first call decides between RemoteLimeSDK and MainLimeSDK from the
     * caller's process, and later calls return that same object whatever context they pass.
     */
    public static LimeSDK with(Context context) {
        if (instance == null) {
            instance = Tools.isRemoteProcess(context) ? new RemoteLimeSDK(context) : new MainLimeSDK(context);
        }
        return instance;
    }

    public abstract LimeSDK setAppKey(@NonNull String apiKey);

    public abstract void reset();

    /**
     * True when the tablet resource flag is false, or when tablets were explicitly allowed in
     * LimePrefs.
     */
    protected boolean checkTablet() {
        return !mContext.getResources().getBoolean(R.bool.tablet) || LimePrefs.with(mContext).isTabletsEnabled();
    }
    public abstract LimeSDK setTabletsEnabled(boolean tabletsEnabled);
    public boolean isTabletsEnabled() {
        return LimePrefs.with(mContext).isTabletsEnabled();
    }

    /**
     * The message code goes in what, and replyTo carries mMessenger so the service can answer into
     * IncomingHandler. mService must already be set by onServiceConnected; a RemoteException is
     * printed and the message is dropped.
     */
    protected void sendMessage(int message) {
        Message msg = Message.obtain(mHandler, message, 0, 0);
        msg.replyTo = mMessenger;

        try {
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks int values meant to be PRIORITY_FOREGROUND or PRIORITY_BACKGROUND; CLASS retention
     * keeps it out of runtime reflection.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface Priority {}

    public static final int PRIORITY_FOREGROUND = 1;
    public static final int PRIORITY_BACKGROUND = 2;

    /**
     * With these defaults one foreground cycle is 2100 scanning plus 100 idle, 2200 in total.
     */
    public static final long DEFAULT_FOREGROUND_SCAN_PERIOD = 2100;
    public static final long DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD = 100;

    /**
     * Background defaults scan 10000 then wait 30000, so a cycle is 40000 and only a quarter of it
     * is spent scanning.
     */
    public static final long DEFAULT_BACKGROUND_SCAN_PERIOD = 10000;
    public static final long DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD = 30000;

    /**
     * 5 * 60 * 1000 = 300000 is the default interval; the minimal value 30000 is a tenth of that.
     */
    public static final int DEFAULT_LOCATION_UPDATE_INTERVAL = 5 * 60 * 1000;
    public static final int MINIMAL_LOCATION_UPDATE_INTERVAL = 30000;

    /**
     * These mirror the Play Services LocationRequest priority codes, from high accuracy down to
     * the no-power option.
     */
    public static final int LOCATION_UPDATE_ACCURACY_HIGH = LocationRequest.PRIORITY_HIGH_ACCURACY;
    public static final int LOCATION_UPDATE_ACCURACY_MEDIUM = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    public static final int LOCATION_UPDATE_ACCURACY_LOW = LocationRequest.PRIORITY_LOW_POWER;
    public static final int LOCATION_UPDATE_ACCURACY_DEPENDENT = LocationRequest.PRIORITY_NO_POWER;

    /**
     * In-memory fallbacks: the period getters return these only when LimePrefs holds no stored
     * value.
     */
    protected long mForegroundScanPeriod = DEFAULT_FOREGROUND_SCAN_PERIOD;
    protected long mForegroundBetweenScanPeriod = DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD;

    protected long mBackgroundScanPeriod = DEFAULT_BACKGROUND_SCAN_PERIOD;
    protected long mBackgroundBetweenScanPeriod = DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD;

    /**
     * A new instance starts with background priority.
     */
    @Priority protected int mPriority = PRIORITY_BACKGROUND;

    protected Context mContext;
    /**
     * Holds the boolean returned by bindService, not a report from the service itself.
     */
    protected boolean mScanning;
    /**
     * Set and cleared by mConnection; onServiceStarted checks it so a bound client does not bind
     * again.
     */
    boolean mBound;
    /**
     * Messenger to the bound service; null before connection and after a disconnect.
     */
    private Messenger mService = null;

    /**
     * Local endpoint wrapping mHandler, handed to the service as replyTo in sendMessage.
     */
    private Messenger mMessenger;
    protected IncomingHandler mHandler;

    protected LimeAnalyticsUtils mAnalyticsUtils;

    protected LimeBeaconsRangeListener mRangeListener;

    protected LimeBeaconsVisibilityListener mBeaconsVisibilityListener;
    protected LimeGeofencesVisibilityListener mGeofencesVisibilityListener;

    protected LimeContentRulesListener mContentRulesListener;

    protected NotificationDelegate mNotificationDelegate;

    /**
     * Fires on the package-scoped service-started broadcast and starts the bind.
     */
    private BroadcastReceiver mServiceStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onServiceStarted();
        }
    };

    /**
     * The application context is kept, so the long-lived singleton does not hold on to the
     * caller's own context.
     */
    protected LimeSDK(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new IncomingHandler(this);
        mMessenger = new Messenger(mHandler);
        mAnalyticsUtils = new LimeAnalyticsUtils(mContext);
    }

    /**
     * The app key must already be in LimePrefs. The receiver's action is the package name followed
     * by BeaconScanService.ACTION. No bind happens here; it waits for that broadcast.
     */
    public void startScanning() throws IllegalStateException {
        if (TextUtils.isEmpty(LimePrefs.with(mContext).getApiKey())) {
            throw new IllegalStateException("No APP_KEY was set (call setAppKey first)");
        }

        mContext.registerReceiver(
                mServiceStartedReceiver,
                new IntentFilter(mContext.getPackageName() + BeaconScanService.ACTION)
        );
    }

    /**
     * Only the broadcast registration is removed; the service binding and mScanning are left as
     * they are.
     */
    public void stopScanning() {
        try {
            mContext.unregisterReceiver(mServiceStartedReceiver);
        } catch (Exception e) {
            // unregisterReceiver throws an exception if the receiver was not registered
        }
    }

    /**
     * Listener setters return this for chaining; passing null clears the listener.
     */
    public LimeSDK setBeaconsVisibilityListener(@Nullable LimeBeaconsVisibilityListener beaconsVisibilityListener) {
        mBeaconsVisibilityListener = beaconsVisibilityListener;
        return this;
    }

    public LimeSDK setGeofencesVisibilityListener(@Nullable LimeGeofencesVisibilityListener geofencesVisibilityListener) {
        mGeofencesVisibilityListener = geofencesVisibilityListener;
        return this;
    }

    public LimeSDK setContentRulesListener(LimeContentRulesListener rulesListener) {
        mContentRulesListener = rulesListener;
        return this;
    }

    public LimeSDK setNotificationDelegate(NotificationDelegate notificationDelegate) {
        mNotificationDelegate = notificationDelegate;
        return this;
    }

    public abstract LimeSDK enableRanging(LimeBeaconsRangeListener rangeListener);

    public abstract LimeSDK enableRanging(LimeBeaconsRangeListener rangeListener, long timeout);

    public abstract LimeSDK disableRanging();

    public abstract LimeSDK setPriority(@Priority int priority);

    public abstract Collection<LimeRule> getVisibleRules();

    public abstract Collection<IBeacon> getVisibleBeacons();

    protected abstract void onBeaconsMonitored(Collection<IBeacon> beacons);

    protected abstract void onBeaconsRanged(Collection<IBeacon> beacons);

    /**
     * The feature check comes first, so a device without BLE never reaches the BluetoothManager
     * lookup. A missing manager, a missing adapter, an adapter that is off, and any exception all
     * give DISABLED.
     */
    public BluetoothStatus getBluetoothLeStatus() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothStatus.NOT_SUPPORTED;
        }

        try {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null && (bluetoothManager.getAdapter() != null) && (bluetoothManager.getAdapter().isEnabled())) {
                return BluetoothStatus.ENABLED;
            }
            return BluetoothStatus.DISABLED;
        }

        catch (Exception e){
            e.printStackTrace();
            return BluetoothStatus.DISABLED;
        }
    }

    public abstract Collection<Geofence> getVisibleGeofences();

    /**
     * Location must be on before Play Services is queried; any result other than SUCCESS maps to
     * PLAY_SERVICES_ERROR.
     */
    public GeofencesAvailability getGeofencesAvailability() {
        if (!Tools.isLocationEnabled(mContext)) {
            return GeofencesAvailability.DISABLED;
        }

        int googlePlayServicesAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (googlePlayServicesAvailability == ConnectionResult.SUCCESS) {
            return GeofencesAvailability.ENABLED;
        }

        return GeofencesAvailability.PLAY_SERVICES_ERROR;
    }

    /**
     * The service component always follows the flag. Disabling also stops scanning and disables
     * all three receivers. Enabling turns the receivers on only if auto-start is enabled; for
     * example, setEnabled(true) with auto-start off enables the service and leaves the receivers
     * untouched.
     */
    public LimeSDK setEnabled(boolean enabled) {
        Tools.setComponentEnabled(mContext, BeaconScanService.class, enabled);
        if (!enabled) {
            stopScanning();
        }

        if (!enabled || isAutoStartEnabled()) {
            Tools.setComponentEnabled(mContext, BluetoothOnOffReceiver.class, enabled);
            Tools.setComponentEnabled(mContext, BootCompletedReceiver.class, enabled);
            Tools.setComponentEnabled(mContext, LocationProvidersChangedReceiver.class, enabled);
        }

        return this;
    }

    /**
     * Reflects only the service component's enabled state, not whether the receivers are enabled.
     */
    public boolean isEnabled() {
        return Tools.isComponentEnabled(mContext, BeaconScanService.class);
    }

    public boolean isScanning() {
        return mScanning;
    }

    public abstract LimeSDK setAutoStartEnabled(boolean enabled);
    public boolean isAutoStartEnabled() {
        return LimePrefs.with(mContext).isAutoStartEnabled();
    }

    public abstract void setGeofencesEnabled(boolean enabled);
    public boolean isGeofencesEnabled() {
        return LimePrefs.with(mContext).getGeofencesEnabled();
    }

    public User getCurrentUser() {
        return User.getCurrentUser(mContext);
    }

    /**
     * Each period getter prefers the LimePrefs value under its key and falls back to the matching
     * field.
     */
    public long getForegroundScanPeriod() {
        return LimePrefs.with(mContext).getPeriod(LimePrefs.PERIOD_SCAN_F, mForegroundScanPeriod);
    }
    public long getForegroundBetweenScanPeriod() {
        return LimePrefs.with(mContext).getPeriod(LimePrefs.PERIOD_BETWEEN_SCAN_F, mForegroundBetweenScanPeriod);
    }

    public long getBackgroundScanPeriod() {
        return LimePrefs.with(mContext).getPeriod(LimePrefs.PERIOD_SCAN_B, mBackgroundScanPeriod);
    }

    public long getBackgroundBetweenScanPeriod() {
        return LimePrefs.with(mContext).getPeriod(LimePrefs.PERIOD_BETWEEN_SCAN_B, mBackgroundBetweenScanPeriod);
    }

    public abstract LimeSDK setPeriodsFor(@Priority int priority, long scanPeriod, long betweenScanPeriod);

    public abstract LimeSDK setLocationUpdateAccuracy(int locationUpdateAccuracy);
    public int getLocationUpdateAccuracy() {
        return LimePrefs.with(mContext).getLocationUpdateAccuracy();
    }

    public abstract LimeSDK setLocationUpdateInterval(int locationUpdateInterval);
    public int getLocationUpdateInterval() {
        return LimePrefs.with(mContext).getLocationUpdateInterval();
    }

    @SuppressWarnings("unused")
    protected LimeAnalyticsUtils getAnalyticsUtils() {
        return mAnalyticsUtils;
    }

    /**
     * Empty hooks that subclasses can override; the base class does nothing on these events.
     */
    public void onGeofencesTransition(Collection<Geofence> geofences, boolean enter, Location triggeringLocation) {
    }

    public void onNotification(LimeRule rule) {
    }

    public void onBeaconRulesChanged(Collection<BeaconLimeRule> rules) {
    }

    public void onGeofenceRulesChanged(Collection<GeofenceLimeRule> rules) {
    }

    /**
     * Static nested class holding an explicit reference to the SDK, so messages can call back into
     * it.
     */
    private static class IncomingHandler extends Handler {

        private LimeSDK mSdk;

        IncomingHandler(LimeSDK sdk) {
            mSdk = sdk;
        }

        @Override
        public void handleMessage(Message message) {
            Logger.v(TAG, "handleMessage " + message);

            // A package context created with CONTEXT_INCLUDE_CODE provides a loader for the app's
            // own Parcelable classes. If the package lookup fails, the trace is printed and the
            // bundle keeps its default loader.
            try {
                //we set the classloader for all the beacons to be unserialized correctly
                Context c = mSdk.mContext.createPackageContext(mSdk.mContext.getPackageName(),
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                message.getData().setClassLoader(c.getClassLoader());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // MSG_RANGED_BEACONS carries ranged beacons and MSG_MONITORED_BEACONS monitored beacons,
            // both under EXTRA_DATA;
            // anything else goes to the base Handler.
            switch (message.what) {
                // ranging notification
                case BeaconScanService.MSG_RANGED_BEACONS:
                    // getParcelableArrayList returns null if EXTRA_DATA is absent, and the hook
                    // then receives null.
                    mSdk.onBeaconsRanged(message.getData().getParcelableArrayList(BeaconScanService.EXTRA_DATA));
                    break;

                // monitoring notification
                case BeaconScanService.MSG_MONITORED_BEACONS:
                    mSdk.onBeaconsMonitored(message.getData().getParcelableArrayList(BeaconScanService.EXTRA_DATA));
                    break;

                default:
                    super.handleMessage(message);
            }
        }
    }

    /**
     * Binding with flags 0 does not create the service; it attaches only to one that is already
     * running, which is why this waits for the started broadcast.
     */
    private void onServiceStarted() {
        if (!mBound) {
            mScanning = mContext.bindService(new Intent(mContext, BeaconScanService.class), mConnection, 0);
        }
    }

    /**
     * The connection wires mService and mBound, then registers this client for monitoring before
     * ranging is re-requested.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            mBound = true;

            // register this client with the service
            sendMessage(BeaconScanService.MSG_START_MONITORING);

            if (mRangeListener != null) {//we previously set ranging it will trigger message to start ranging
                enableRanging(mRangeListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After this, mService is null, so sendMessage cannot be used until the service
            // connects again.
            mService = null;
            mBound = false;
        }
    };
}
