package eu.sollatix.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import eu.sollatix.sdk.LimeEngage;
import eu.sollatix.sdk.LimePrefs;
import eu.sollatix.sdk.beacon.BeaconsMonitor;
import eu.sollatix.sdk.beacon.BeaconsRanger;
import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.beacon.Region;
import eu.sollatix.sdk.service.scanner.CycledLeScanCallback;
import eu.sollatix.sdk.service.scanner.CycledLeScanner;
import eu.sollatix.sdk.tools.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service class that is used to monitor or range available beacons in a region.
 * <p/>
 * Class begins a scan loop using {@link eu.sollatix.sdk.service.scanner.CycledLeScanner}.
 * The service shuts itself down when Bluetooth LE is not enabled or supported.
 */
public class BeaconScanService extends Service implements CycledLeScanCallback {

    private static final String TAG = BeaconScanService.class.getSimpleName();

    /**
     * The broadcast action is the host package name followed by this suffix.
     */
    public static final String ACTION = ".SERVICE_STARTED";

    /**
     * Bundle with parcelable list of {@link Region} to filter scan.
     */
    private static final String REGIONS = "regions";

    /**
     * If true, background scan periods are used.
     */
    private static final String BACKGROUND = "background";

    /**
     * Flag that determines if service was restarted from alarm or not.
     */
    private static final String FROM_ALARM = "fromAlarm";

    public static final int MSG_RANGED_BEACONS = 10;

    public static final int MSG_MONITORED_BEACONS = 11;

    public static final String EXTRA_DATA = "data";

    public static final int MSG_START_RANGING = 2;

    public static final int MSG_STOP_RANGING = 3;

    public static final int MSG_START_MONITORING = 4;

    public static final int MSG_STOP_MONITORING = 5;

    private CycledLeScanner mScanner;
    private BeaconsMonitor mMonitor;
    private BeaconsRanger mRanger;
    private Set<Messenger> mCallbacks;

    /**
     * Monitoring is on by default. Ranging stays off until MSG_START_RANGING arrives.
     */
    private boolean mRangingEnabled = false;
    private boolean mMonitoringEnabled = true;
    private PendingIntent mWakeUpOperation = null;
    private int mLastStartId = -1;

    /**
     * Starts beacon scanning.
     *
     * @param regions    List of regions to scan
     * @param background True if this method was called while app is in background
     * @param context    {@link android.content.Context}
     */
    public static void startScanning(List<Region> regions, boolean background, Context context) {
        Intent i = new Intent(context, BeaconScanService.class);
        Bundle data = new Bundle();
        data.putParcelableArrayList(REGIONS, new ArrayList<>(regions));
        i.putExtra(REGIONS, data);
        i.putExtra(BACKGROUND, background);
        context.startService(i);
    }

    public static void stopScanning(Context context) {
        context.stopService(new Intent(context, BeaconScanService.class));
    }

    /**
     * Handler of incoming messages from client
     */
    static class IncomingHandler extends Handler {
        private BeaconScanService mService;

        IncomingHandler(BeaconScanService service) {
            mService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.v(TAG, "handleMessage " + msg);
            switch (msg.what) {
                case MSG_START_RANGING:
                    // The ranging sample window is reread from prefs on every start request.
                    mService.mRanger.setSampleExpiration(LimePrefs.with(mService).getRangingSamplingWindow(BeaconsRanger.DEFAULT_SAMPLE_EXPIRATION_MILLIS));
                    mService.mRangingEnabled = true;
                    break;
                case MSG_STOP_RANGING:
                    mService.mRangingEnabled = false;
                    break;
                case MSG_START_MONITORING:
                    mService.mMonitoringEnabled = true;
                    break;
                case MSG_STOP_MONITORING:
                    mService.mMonitoringEnabled = false;
                    break;
                default:
                    super.handleMessage(msg);
            }
            // Any message with replyTo registers the sender, even an unknown code. The Set keeps
            // the same Messenger from being added twice.
            if (msg.replyTo != null) {
                Logger.v(TAG, "replyTo  " + msg.replyTo);
                mService.mCallbacks.add(msg.replyTo);
            }
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mCallbacks = new HashSet<>();

        //Create leScanner
        mScanner = CycledLeScanner.createScanner(this, this);

        //Create monitor and ranger
        mMonitor = new BeaconsMonitor();
        mRanger = new BeaconsRanger();
    }

    /**
     * When binding to the service, we return an interface to our messenger
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * {@inheritDoc}
     *
     * @param intent  {@link android.content.Intent} to start a service
     * @param startId Last start id
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mLastStartId != -1) {
            stopSelf(mLastStartId);
        }
        mLastStartId = startId;

        LimeEngage sdk = LimeEngage.with(this);

        boolean serviceLaunchedSuccessfully = true;
        //Make sure Bluetooth is enabled
        if (sdk.getBluetoothLeStatus() != LimeEngage.BluetoothStatus.ENABLED || mScanner == null) {
            Logger.w(TAG, "Bluetooth LE not enabled or supported, shutting down");
            serviceLaunchedSuccessfully = false;
        }

        if (!serviceLaunchedSuccessfully) {
            stopSelf();
            return START_REDELIVER_INTENT;
        }
        sendOnStartBroadcast();

        //Prepare wake up operation
        Intent wakeupIntent = new Intent(intent);
        wakeupIntent.putExtra(FROM_ALARM, true);
        mWakeUpOperation = PendingIntent.getService(this, 0, wakeupIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        //Read regions from extras
        Bundle regionsBundle = intent.getBundleExtra(REGIONS);
        // The REGIONS bundle must be present; intents from the alarm carry it because they are
        // copies.
        List<Region> regions = regionsBundle.getParcelableArrayList(REGIONS);

        boolean background = intent.getBooleanExtra(BACKGROUND, false);
        Logger.i(TAG, "Service started " + (intent.hasExtra(FROM_ALARM) ? " from ALARM wakeup " : "") + "with parameters: " + background + ", " + (regions != null ? Arrays.toString(regions.toArray()) : "null"));

        //Set filter
        mScanner.setFilter(regions);

        //Set scanning periods according to background or foreground mode
        if (background) {
            mScanner.setScanPeriods(sdk.getBackgroundScanPeriod(), sdk.getBackgroundBetweenScanPeriod(), true);
            Logger.d(TAG, "Scan periods are " + sdk.getBackgroundScanPeriod() + ", " + sdk.getBackgroundBetweenScanPeriod());
        } else {
            mScanner.setScanPeriods(sdk.getForegroundScanPeriod(), sdk.getForegroundBetweenScanPeriod(), false);
            Logger.d(TAG, "Scan periods are " + sdk.getForegroundScanPeriod() + ", " + sdk.getForegroundBetweenScanPeriod());
        }

        //Set monitor expiration based upon period intervals
        long maxFullCycle = Math.max(sdk.getBackgroundScanPeriod() + sdk.getBackgroundBetweenScanPeriod(), sdk.getForegroundScanPeriod() + sdk.getForegroundBetweenScanPeriod());
        mMonitor.setInsideExpiration(maxFullCycle * 2);

        //Start scanner
        mScanner.start();
        // This alarm acts as a watchdog. onCycleEnd pushes it back every cycle, so it only fires
        // when cycles stop arriving.
        setWakeUpAlarm();
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "Service destroyed");
        //Stop scanner
        if (mScanner != null) {
            // The scanner may be null when Bluetooth LE was unsupported at creation.
            mScanner.stop();
        }
        cancelWakeUpAlarm();

        super.onDestroy();
    }

    @Override
    public void onLeScan(IBeacon beacon) {
        Logger.v(TAG, "onLeScan " + beacon);

        //Add monitoring bluetooth device
        if (mMonitoringEnabled) {
            Logger.v(TAG, "add to monitoring");
            mMonitor.newMeasure(beacon);
        }

        //Add ranging bluetooth device
        if (mRangingEnabled) {
            Logger.v(TAG, "add to ranging");
            mRanger.newMeasure(beacon);
        }
    }

    //Between scan searches
    @Override
    public void onCycleEnd() {
        Logger.d(TAG, "onCycleEnd");
        setWakeUpAlarm();

        // Dead callbacks are removed after the loop, because removing from the HashSet while
        // iterating it would throw ConcurrentModificationException.
        List<Messenger> deadCallbacks = new ArrayList<>();
        for (Messenger callback : mCallbacks) {
            Logger.v(TAG, "callback " + callback);

            if (mMonitoringEnabled) {
                //Send monitored beacons to client
                Message msg = Message.obtain(null, MSG_MONITORED_BEACONS, 0, 0);
                Bundle b = new Bundle();
                b.putParcelableArrayList(EXTRA_DATA, new ArrayList<>(mMonitor.getMonitoredBeacons()));
                msg.setData(b);

                try {
                    callback.send(msg);
                } catch (DeadObjectException e) {
                    // Only DeadObjectException, meaning the client process is gone, unregisters a
                    // callback. Other RemoteExceptions keep it registered.
                    deadCallbacks.add(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (mRangingEnabled) {
                //Send ranged beacons to client
                Message msg = Message.obtain(null, MSG_RANGED_BEACONS, 0, 0);
                Bundle b = new Bundle();
                b.putParcelableArrayList(EXTRA_DATA, new ArrayList<>(mRanger.getRangedBeacons()));
                msg.setData(b);

                try {
                    callback.send(msg);
                } catch (DeadObjectException e) {
                    deadCallbacks.add(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        for (Messenger deadCallback : deadCallbacks) {
            mCallbacks.remove(deadCallback);
        }
    }

    /**
     * Example: a 1100 ms scan with 0 ms between gives 1650 ms; 10000 + 50000 ms gives 90000 ms.
     */
    private void setWakeUpAlarm() {
        //Restart the service 1.5 full scan cycles from now unless the alarm is rescheduled at the next cycle end
        long milliseconds = (long) ((mScanner.getBetweenScanPeriod() + mScanner.getScanPeriod()) * 1.5);

        cancelWakeUpAlarm();

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME_WAKEUP wakes the device and is unaffected by wall-clock changes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + milliseconds, mWakeUpOperation);
        Logger.v(TAG, "Scheduling wakeUpAlarm");
    }

    private void cancelWakeUpAlarm() {
        // Null until the first successful onStartCommand, so an early onDestroy skips cancelling.
        if (mWakeUpOperation != null) {
            Logger.v(TAG, "Cancelling wakeUpAlarm");

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mWakeUpOperation);
        }
    }

    private void sendOnStartBroadcast() {
        Intent intent = new Intent(getPackageName() + ACTION);
        sendBroadcast(intent);
    }
}
