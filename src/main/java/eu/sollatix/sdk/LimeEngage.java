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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;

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

/**
 * Abstract entry point of the SDK. with() creates one concrete instance per process, and all
 * settings are read from and written to LimePrefs, so they persist and are shared across
 * processes.
 */
@SuppressWarnings ("WeakerAccess")
public abstract class LimeEngage {

    protected static final String TAG = LimeEngage.class.getSimpleName();

    /**
     * Set to <code>true</code> for verbose logcat output
     */
    public static boolean DEBUG = false;

    // PRIORITY
    /**
     * Priority for use in foreground
     */
    public static final int PRIORITY_FOREGROUND = 1;
    /**
     * Priority for use in background
     */
    public static final int PRIORITY_BACKGROUND = 2;

    // SCANNING tuning (beacons)
    /**
     * Default scan period (ms) while in foreground
     */
    public static final long DEFAULT_FOREGROUND_SCAN_PERIOD = 2100L;
    /**
     * Default scan pause period (ms) while in foreground
     */
    public static final long DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD = 100L;
    /**
     * Default scan period (ms) while in background
     */
    public static final long DEFAULT_BACKGROUND_SCAN_PERIOD = 10000L;
    /**
     * Default scan pause period (ms) while in background
     */
    public static final long DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD = 30000L;

    // SCANNING tuning (geofences)
    /**
     * Default geofence location update interval, in milliseconds.
     */
    public static final int DEFAULT_LOCATION_UPDATE_INTERVAL = 5 * 60 * 1000;

    /**
     * Minimal location update interval, in milliseconds.
     */
    public static final int MINIMAL_LOCATION_UPDATE_INTERVAL = 30 * 1000;

    // The list of priorities that this SDK can accept for setLocationUpdateAccuracy(...).
    public static final int LOCATION_UPDATE_ACCURACY_HIGH =
            LocationRequest.PRIORITY_HIGH_ACCURACY;
    // These four constants map straight onto Play Services LocationRequest priorities.
    // LimePrefs.setLocationUpdateAccuracy accepts only these and throws on any other value.
    public static final int LOCATION_UPDATE_ACCURACY_MEDIUM =
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    public static final int LOCATION_UPDATE_ACCURACY_LOW =
            LocationRequest.PRIORITY_LOW_POWER;
    public static final int LOCATION_UPDATE_ACCURACY_DEPENDENT =
            LocationRequest.PRIORITY_NO_POWER;

    private static final int MINIMAL_SDK_VERSION = 18;


    @Retention(RetentionPolicy.CLASS)
    @IntDef({PRIORITY_FOREGROUND, PRIORITY_BACKGROUND})
    public @interface Priority {}
    // Process-wide singleton. It is assigned only in with() and never cleared here.
    protected static LimeEngage instance;
    /**
     * Beacon scan period while in foreground
     */
    protected long mForegroundScanPeriod = DEFAULT_FOREGROUND_SCAN_PERIOD;
    /**
     * Beacon scan pause period while in foreground
     */
    protected long mForegroundBetweenScanPeriod = DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD;
    /**
     * Beacon scan period while in background
     */
    protected long mBackgroundScanPeriod = DEFAULT_BACKGROUND_SCAN_PERIOD;
    /**
     * Beacon scan pause period while in background
     */
    protected long mBackgroundBetweenScanPeriod = DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD;
    /**
     * LimeEngage context (usually Application context)
     */
    protected Context mContext;
    /**
     * Current SDK priority
     */
    @Priority
    protected int mPriority = PRIORITY_BACKGROUND;

    protected IncomingHandler mHandler;
    protected LimeBeaconsRangeListener mRangeListener;
    protected LimeBeaconsVisibilityListener mBeaconsVisibilityListener;
    protected LimeGeofencesVisibilityListener mGeofencesVisibilityListener;
    protected LimeContentRulesListener mContentRulesListener;
    // Holds the return value of the last bindService call in onServiceStarted. It does not confirm
    // that a scan is running.
    protected boolean mScanning;

    protected NotificationDelegate mNotificationDelegate;

    protected LimeEngage(Context context) {
        // Only the application context is kept, so the singleton never pins an Activity or
        // Service. Receivers and preferences all go through it.
        this.mContext = context.getApplicationContext();
        // A Handler built with no Looper argument binds to the current thread's Looper. The first
        // with() call must therefore come from a thread that has one, such as the main thread, or
        // construction throws.
        mHandler = new IncomingHandler(this);
        // This Messenger goes out as replyTo, so the service's messages land in IncomingHandler on
        // the constructing thread.
        mMessenger = new Messenger(mHandler);
    }

    /**
     * This ties up Application context to LimeEngage, no Activity or Service leak
     * should happen ever
     * @return LimeEngage instance
     */
    public static LimeEngage with(Context context) {
        // The first call fixes the implementation for the life of the process. Later calls ignore
        // the context passed in.
        if (instance == null) {
            // API 18 is the first level with BLE. Below it every call goes to EmptyLimeEngage, and
            // above it the process type picks the implementation.
            if (Build.VERSION.SDK_INT >= MINIMAL_SDK_VERSION)
                instance = Tools.isRemoteProcess(context) ? new RemoteLimeEngage(context) : new MainLimeEngage(context);
            else
                instance = new EmptyLimeEngage(context);
        }
        return instance;
    }

    /**
     * Sets app key, this method of setting app key is the only way if using auto-start features
     * (SDK running without your app)
     * @param apiKey
     * @return LimeSdk
     */
    public abstract LimeEngage setAppKey(@NonNull String apiKey);

    /**
     * Resets LimeSDK settings and cache - needed if fixing data integrity issue to
     * make sure default settings apply
     */
    public abstract void reset();

    /**
     * Checks SDK acceptance on current tablet
     * @return
     */
    protected boolean checkTablet() {
        // Non-tablets always pass. On devices where R.bool.tablet is true, the stored preference
        // decides, and it defaults to false.
        return !mContext.getResources().getBoolean(R.bool.tablet) || LimePrefs.with(mContext).isTabletsEnabled();
    }

    /**
     * Sets preference on SDK acceptance on tablets (disabled by default).
     * @param enabledOnTablets
     * @return
     */
    public abstract LimeEngage setTabletsEnabled(boolean enabledOnTablets);

    /**
     * Gets current tablets preference. Affects whether scans should be disabled or enabled on
     * tablets
     * @return
     */
    public boolean isTabletsEnabled() {
        return LimePrefs.with(mContext).isTabletsEnabled();
    }


    // ...........................................................................................
    //  INTERPROCESS COMMUNICATION MANAGEMNT -> Method to message exchange
    // ...........................................................................................
    private static class IncomingHandler extends Handler {
        /**
         * The handler calls back into the owning instance, which is the static singleton, so both
         * live as long as the process.
         */
        private LimeEngage mSdk;
        IncomingHandler(LimeEngage sdk) {
            mSdk = sdk;
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.v(TAG, "handleMessage " + msg);

            // Set ContextClassLoader for deserialization of data
            try {
                // Bundles from the service process hold IBeacon Parcelables. The class loader must
                // point at the SDK's code before any getParcelableArrayList below, or unparcelling
                // cannot find the classes.
                Context c = mSdk.mContext.createPackageContext(mSdk.mContext.getPackageName(), Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                msg.getData().setClassLoader(c.getClassLoader());
            } catch (PackageManager.NameNotFoundException e) {
                // If this fails, the data reads below still run, using the default loader.
                e.printStackTrace(); // should never happen
            }

            // The service sends ranging results as MSG_RANGED_BEACONS and monitoring results as
            // MSG_MONITORED_BEACONS, both under EXTRA_DATA. Other codes go to the base Handler.
            switch (msg.what) {
                // beacons ranged
                case BeaconScanService.MSG_RANGED_BEACONS: {
                    mSdk.onBeaconsRanged(msg.getData().<IBeacon>getParcelableArrayList(BeaconScanService.EXTRA_DATA));
                    break;
                }
                // beacons monitored
                case BeaconScanService.MSG_MONITORED_BEACONS: {
                    mSdk.onBeaconsMonitored(msg.getData().<IBeacon>getParcelableArrayList(BeaconScanService.EXTRA_DATA));
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    protected abstract void onBeaconsMonitored(Collection<IBeacon> beacons);

    protected abstract void onBeaconsRanged(Collection<IBeacon> beacons);

    private Messenger mService = null;

    private Messenger mMessenger;

    protected void sendMessage(int message) {
        // replyTo is attached to every outgoing message so the service always knows where to
        // answer.
        Message msg = Message.obtain(mHandler, message, 0, 0);
        msg.replyTo = mMessenger;
        try {
            // mService is non-null only between onServiceConnected and onServiceDisconnected, so
            // call this only while bound.
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // ...........................................................................................
    // RANGING and VISIBILITY methods and callbacks
    // ...........................................................................................
    /**
     * Starts ranging (also used for Auto-start).
     * Do not call this if not going to range beacons!
     * If you intend to only monitor them, let SDK start it by itself.
     * @throws IllegalStateException if no app key was set with <code>setAppKey</code>
     */
    public void startScanning() throws IllegalStateException {
        // Both a null key and an empty key fail this check. Subclasses run their own scanning
        // after this precondition.
        if (TextUtils.isEmpty(LimePrefs.with(mContext).getApiKey()))
            throw new IllegalStateException("No APP_KEY was set (call setAppKey first)");
    }

    // Does nothing at this level. setEnabled(false) calls it, so an override here stops any active
    // scan.
    public void stopScanning() {

    }

    // Fires on the package-scoped SERVICE_STARTED broadcast and tries to bind to the scan service.
    private BroadcastReceiver mServiceStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onServiceStarted();
        }
    };

    protected void registerServiceStartedReceiver() {
        // The action is prefixed with the package name, so several apps embedding the SDK do not
        // react to each other's service starts.
        mContext.registerReceiver(mServiceStartedReceiver, new IntentFilter(mContext.getPackageName() + BeaconScanService.ACTION));
    }

    protected void unregisterServiceStartedReceiver() {
        // unregisterReceiver throws when the receiver is not registered. Swallowing that lets this
        // be called whether or not registration happened.
        try {
            mContext.unregisterReceiver(mServiceStartedReceiver);
        } catch (Exception ignored) {}
    }


    /**
     * Sets listener that is called whenever beacon rules appeared or disappeared.
     * Use null to disable callbacks.
     * @param visibilityListener callback listener
     * @return LimeSdk
     */
    public LimeEngage setBeaconsVisibilityListener(@Nullable LimeBeaconsVisibilityListener visibilityListener) {
        // Setters store the listener and return this, so calls can be chained after with().
        mBeaconsVisibilityListener = visibilityListener;
        return this;
    }

    /**
     * Sets listener that is called whenever geofence rules appeared or disappeared.
     * Use null to disable callbacks.
     * @param visibilityListener callback listener
     * @return LimeSdk
     */
    public LimeEngage setGeofencesVisibilityListener(@Nullable LimeGeofencesVisibilityListener visibilityListener) {
        this.mGeofencesVisibilityListener = visibilityListener;
        return this;
    }

    /**
     * Sets listener that is called whenever content rule appeared or disappeared.
     * Use null to disable callbacks.
     * @param contentRulesListener
     * @return LimeSdk
     */
    public LimeEngage setContentRulesListener(LimeContentRulesListener contentRulesListener) {
        this.mContentRulesListener = contentRulesListener;
        return this;
    }

    /**
     * Delegate class to have custom control over whether and what content should be displayed as notification
     * @param notificationDelegate
     * @return LimeSdk
     */
    public LimeEngage setNotificationDelegate(NotificationDelegate notificationDelegate) {
        this.mNotificationDelegate = notificationDelegate;
        return this;
    }

    // RANGING

    /**
     * Sets callback to enable beacon ranging (future updates on distance of each beacon within
     * foreground period).
     * Use null to disable callback.
     * @param rangeListener
     * @return LimeSdk
     */
    public abstract LimeEngage enableRanging(LimeBeaconsRangeListener rangeListener);

    /**
     * Sets callback to enable beacon ranging (future updates on distance of each beacon within
     * specified sampling window in miliseconds).
     * Use null to disable callback.
     * @param rangeListener
     * @param samplingWindowMs
     * @return LimeSdk
     */
    public abstract LimeEngage enableRanging(LimeBeaconsRangeListener rangeListener, long samplingWindowMs);

    /**
     * Disables beacon ranging callback
     * @return LimeSdk
     */
    public abstract LimeEngage disableRanging();

    /**
     * Switches SDK priority between foreground and background mode.
     * This settings affects timing of scanning in run-time.
     * Recommended usage is to automatically call PRIORITY_FOREGROUND and PRIORITY_BACKGROUND in
     * resume/pause of Activity or Service to make scanning more efficient.
     * @param priority one of two foreground or background values
     * @return LimeSdk
     */
    public abstract LimeEngage setPriority(@Priority int priority);

    /**
     * Gets list of visible (= matched by beacon) rules. Use to get simple list of visible
     * rules.
     * @return
     */
    public abstract Collection<LimeRule> getVisibleRules();

    /**
     * Gets list of visible (= matched by beacon) beacons and their distances.
     * Use to get simple list of beacons visible at some moment.
     * @return
     */
    public abstract Collection<IBeacon> getVisibleBeacons();

    // ...........................................................................................
    // BLUETOOTH STATUS
    // ...........................................................................................


    public enum BluetoothStatus {
        /**
         * Bluetooth is supported and enabled
         */
        ENABLED,
        /**
         * Bluetooth is supported and disabled
         */
        DISABLED,
        /**
         * Bluetooth is not supported on this device
         */
        NOT_SUPPORTED
    }

    /**
     * Gets current status of bluetooth device
     * @return
     */
    public BluetoothStatus getBluetoothLeStatus() {
        // Check SDK version (need least 4.3)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // BluetoothManager does not exist below API 18, so this check must come before
            // getSystemService.
            return BluetoothStatus.NOT_SUPPORTED;
        }
        // Check chipset (The SDK will not scan if no BLE support)
        if (!mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            // A device with classic Bluetooth but no LE is reported as NOT_SUPPORTED, never
            // DISABLED.
            return BluetoothStatus.NOT_SUPPORTED;
        }

        try {
            // A missing manager, a missing adapter, an adapter that is off, or any exception all
            // report DISABLED instead of propagating.
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null || bluetoothManager.getAdapter() == null
                    || !bluetoothManager.getAdapter().isEnabled()) {
                // BT disabled
                return BluetoothStatus.DISABLED;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return BluetoothStatus.DISABLED;
        }

        return BluetoothStatus.ENABLED;
    }

    // ...........................................................................................
    // GEOFENCE
    // ...........................................................................................


    public enum GeofencesAvailability {
        /**
         * SDK is available and enabled
         */
        ENABLED,
        /**
         * Location settings are disabled, in case of disabled only google-play linked
         * geofence scanning is disabled, bluetooth scanning keeps on working.
         */
        DISABLED,
        /**
         * Google play services error.
         */
        PLAY_SERVICES_ERROR,
        /**
         * Geofences not supported on device
         */
        UNSUPPORTED
    }

    public abstract Collection<Geofence> getVisibleGeofences();

    public GeofencesAvailability getGeofencesAvailability() {
        // Check SDK version (need at least 4.3)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Same API 18 gate as getBluetoothLeStatus.
            return GeofencesAvailability.UNSUPPORTED;
        }
        // Check location settings
        if (!Tools.isLocationEnabled(mContext)) {
            // Location settings are checked before Play Services, so DISABLED is returned even if
            // Play Services is also unavailable.
            return GeofencesAvailability.DISABLED;
        }

        int googlePlayServicesAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        // Every non-SUCCESS code maps to PLAY_SERVICES_ERROR, and the specific code is not passed
        // on.
        if (googlePlayServicesAvailability == ConnectionResult.SUCCESS) {
            return GeofencesAvailability.ENABLED;
        } else {
            return GeofencesAvailability.PLAY_SERVICES_ERROR;
        }

    }





    /**
     * Enabled / disables scanning of ibeacons
     * @param enabled
     * @return
     */
    public LimeEngage setEnabled(boolean enabled) {

        // Enable scan
        Tools.setComponentEnabled(mContext, BeaconScanService.class, enabled);
        // Stop scanning on disable
        if (!enabled) {
            // The scan service component is switched first, then the scan is stopped. Disabling
            // always turns off the three auto-start receivers. Enabling turns them on only when
            // auto-start is on, so with auto-start off they keep their previous state.
            stopScanning();
        }
        // Auto-start receivers are always disabled, but enabled only with auto-start
        if (!enabled || isAutoStartEnabled()) {
            // Bluetooth callbacks
            Tools.setComponentEnabled(mContext, BluetoothOnOffReceiver.class, enabled);
            // Boot receiver
            Tools.setComponentEnabled(mContext, BootCompletedReceiver.class, enabled);
            // Location providers receiver
            Tools.setComponentEnabled(mContext, LocationProvidersChangedReceiver.class, enabled);
        }

        return this;
    }

    /**
     * Get scanning service enabled status
     * @return
     */
    public boolean isEnabled() {
        // Reads the persisted component state from PackageManager, which survives restarts, unlike
        // mScanning.
        return Tools.isComponentEnabled(mContext, BeaconScanService.class);
    }

    /**
     * Get current scanning status
     * @return
     */
    public boolean isScanning() {
        // This is the bindService result, not a live check of the scanner.
        return mScanning;
    }

    /**
     * Sets whether SDK should start automatically (triggered by Bluetooth) on enabled status or
     * should be enabled/disabled manually
     * @param autoStart
     * @return LimeSdk
     */
    public abstract LimeEngage setAutoStartEnabled(boolean autoStart);

    /**
     * Gets whether SDK should start automatically (triggered by Bluetooth) on enabled status or
     * should be enabled/disabled manually
     * @return true if auto-start is enabled
     */
    public boolean isAutoStartEnabled() {
        // Auto-start is on unless it has been explicitly stored as false.
        return LimePrefs.with(mContext).isAutoStartEnabled();
    }

    /**
     * Sets geofences scanning enabled
     * @param geofences
     */
    public abstract void setGeofencesEnabled(boolean geofences);

    /**
     * Gets current geofences scanning status
     * @return
     */
    public boolean isGeofencesEnabled() {
        return LimePrefs.with(mContext).getGeofencesEnabled();
    }

    /**
     * Gets (cached) User object of current user assigned to this Handheld/Phone
     * @return Cached device user object
     */
    public User getCurrentUser() {
        return User.getCurrentUser(mContext);
    }


    /**
     * Gets period (ms) during which beacons are ranged to make decision (enter / exit)
     * @return
     */
    public long getForegroundScanPeriod() {
        // A stored value wins over the field, which serves only as the default. With nothing
        // stored, this returns 2100 ms.
        return LimePrefs.with(mContext).getPeriod(LimePrefs.PERIOD_SCAN_F, mForegroundScanPeriod);
    }

    /**
     * Gets period (ms) during which beacons are NOT ranged (period between foreground ranging) to reduce power consumption
     * @return
     */
    public long getForegroundBetweenScanPeriod() {
        // With nothing stored, this returns 100 ms between foreground scans.
        return LimePrefs.with(mContext).getPeriod(LimePrefs.PERIOD_BETWEEN_SCAN_F, mForegroundBetweenScanPeriod);
    }

    /**
     * Gets period (ms) during which beacons are ranged to make decision (enter / exit)
     * @return
     */
    public long getBackgroundScanPeriod() {
        // With nothing stored, this returns 10000 ms of background scanning.
        return LimePrefs.with(mContext).getPeriod(LimePrefs.PERIOD_SCAN_B, mBackgroundScanPeriod);
    }

    /**
     * Gets period (ms) during which beacons are NOT ranged (period between background ranging) to reduce power consumption
     * @return
     */
    public long getBackgroundBetweenScanPeriod() {
        // With nothing stored, this returns 30000 ms of pause between background scans.
        return LimePrefs.with(mContext).getPeriod(LimePrefs.PERIOD_BETWEEN_SCAN_B, mBackgroundBetweenScanPeriod);
    }

    /**
     * Sets period settings for each priority. This settings affects timing of scanning in run-time.
     *
     * Using shorter periods means more frequent results but also higher power (battery) consumption.
     * For background service, keep period high enough or stick with default values.
     * @param priority PRIORITY_FOREGROUND or PRIORITY_BACKGROUND
     * @param scanPeriod principal scan period
     * @param betweenScanPeriod period between scans
     * @return LimeSdk
     */
    public abstract LimeEngage setPeriodsFor(@Priority int priority, long scanPeriod, long betweenScanPeriod);

    /**
     * Set the location provider's update priority (one of the LOCATION_UPDATE_ACCURACY_* values).
     * @param locationUpdateAccuracy
     * @return LimeSdk
     */
    public abstract LimeEngage setLocationUpdateAccuracy(int locationUpdateAccuracy);

    /**
     * Get the location provider's update priority (one of the LOCATION_UPDATE_ACCURACY_* values).
     * @return
     */
    public int getLocationUpdateAccuracy() {
        // Defaults to LOCATION_UPDATE_ACCURACY_MEDIUM when nothing is stored.
        return LimePrefs.with(mContext).getLocationUpdateAccuracy();
    }


    /**
     * Set the location provider's polling interval.
     * @param locationUpdateInterval The polling interval in milliseconds.
     * @return LimeSdk
     */
    public abstract LimeEngage setLocationUpdateInterval(int locationUpdateInterval);

    /**
     * Get the location provider's polling interval.
     * @return The polling interval in milliseconds.
     */
    public int getLocationUpdateInterval() {
        // Defaults to 5 * 60 * 1000 = 300000 ms. Stored values are never below 30000 ms, because
        // the setter raises anything lower.
        return LimePrefs.with(mContext).getLocationUpdateInterval();
    }

    /**
     * Called when one or more geofences enter/exit occurs
     * @param geofences
     * @param enter true if any of geofences responded as enter, false if all are exits
     * @param triggeringLocation location that cause triggering
     */
    public void onGeofencesTransition(Collection<Geofence> geofences,
                                      boolean enter, Location triggeringLocation) {

    }

    /**
     * Called whenever lime rule was used to activate notification. Rule can be of any type.
     * @param rule
     */
    public void onNotification(LimeRule rule) {

    }

    // Empty hook that subclasses override. The base class never calls it.
    public void onBeaconRulesChanged(Collection<BeaconLimeRule> rules) {

    }

    public void onGeofenceRulesChanged(Collection<GeofenceLimeRule> rules) {

    }


    private void onServiceStarted() {
        // mBound stops a second bind while connected. Flags 0 (no BIND_AUTO_CREATE) means this
        // never starts the service itself, which is why it waits for the SERVICE_STARTED
        // broadcast.
        if (!mBound) this.mScanning = mContext.bindService(new Intent(mContext, BeaconScanService.class), mConnection, 0);
    }

    // True only between onServiceConnected and onServiceDisconnected.
    boolean mBound;
    /** Defines callbacks for service binding, passed to bindService() */
    protected ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // mService and mBound must be set before sendMessage, which sends through mService.
            mService = new Messenger(service);
            mBound = true;
            // hand our messenger over to the service
            sendMessage(BeaconScanService.MSG_START_MONITORING);
            // A range listener set before the connection existed is re-applied here, so ranging
            // requested early still reaches the service.
            if (mRangeListener != null) {
                enableRanging(mRangeListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This runs when the service process dies. The binding stays registered, and on
            // reconnect onServiceConnected runs again and resends MSG_START_MONITORING and the range
            // listener.
            mService = null;
            mBound = false;
        }
    };

}
