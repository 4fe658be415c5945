/*
 * Runs Bluetooth LE scanning in repeating cycles on a single Handler: scan for the scan period,
 * stop, report the end of the cycle, wait for the between-scan period, then start again.
 * Subclasses supply startScan and stopScan for their platform API and pass raw advertisements to
 * onLeScan. onLeScan parses them as iBeacons, drops any outside the configured regions and hands
 * the rest to the callback. start sets the enabled flag that lets the loop repost itself, and stop
 * clears it. start requires both periods to be positive first.
 */
package eu.sollatix.sdk.service.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;

import eu.sollatix.sdk.LimeEngage;
import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.beacon.Region;
import eu.sollatix.sdk.tools.Logger;

import java.util.Collection;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class CycledLeScanner {
    private static final String TAG = CycledLeScanner.class.getSimpleName();
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private long mScanPeriod;
    private long mBetweenScanPeriod;
    /**
     * True during the scan phase and false during the wait; setScanPeriods uses it to decide which
     * phase to reschedule.
     */
    private boolean mScanning;
    private Handler mHandler;
    /**
     * While false, startCycle does nothing and finishCycle does not schedule the next start.
     */
    private boolean mScanningEnabled = false;
    protected boolean mBackgroundFlag;
    private CycledLeScanCallback mCallback;
    /**
     * Null or empty means no region filtering is applied.
     */
    private Collection<Region> mRegions;

    protected CycledLeScanner(Context context,
                              long scanPeriod,
                              long betweenScanPeriod,
                              boolean backgroundFlag,
                              CycledLeScanCallback callback) {
        this(context, callback);

        mScanPeriod = scanPeriod;
        mBetweenScanPeriod = betweenScanPeriod;
        mBackgroundFlag = backgroundFlag;
    }

    /**
     * The Handler binds to the constructing thread's Looper, so every cycle runnable runs on that
     * thread, and that thread must have a Looper.
     */
    protected CycledLeScanner(Context context, CycledLeScanCallback callback) {
        mHandler = new Handler();
        mContext = context;
        mCallback = callback;
    }

    @Nullable
    public static CycledLeScanner createScanner(Context context,
                                         long scanPeriod,
                                         long betweenScanPeriod,
                                         boolean backgroundFlag,
                                         CycledLeScanCallback cycledLeScanCallback) {

        // Callers must handle null below API 18; API 21 and up get CycledLeScanner21, and API 18
        // to 20 get CycledLeScanner18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.w(TAG, "Not supported prior to API 18.");
            return null;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new CycledLeScanner21(context, scanPeriod, betweenScanPeriod, backgroundFlag, cycledLeScanCallback);
        }
        else {
            return new CycledLeScanner18(context, scanPeriod, betweenScanPeriod, backgroundFlag, cycledLeScanCallback);
        }
    }

    @Nullable
    public static CycledLeScanner createScanner(Context context,
                                         CycledLeScanCallback cycledLeScanCallback) {
        // Periods of -1 make start throw until setScanPeriods supplies positive values.
        return createScanner(context, -1, -1, false, cycledLeScanCallback);
    }

    public void setScanPeriods(long scanPeriod, long betweenScanPeriod, boolean backgroundFlag) {
        // Identical values leave any pending runnables untouched.
        if (mScanPeriod != scanPeriod || mBetweenScanPeriod != betweenScanPeriod || mBackgroundFlag != backgroundFlag) {
            mScanPeriod = scanPeriod;
            mBetweenScanPeriod = betweenScanPeriod;
            mBackgroundFlag = backgroundFlag;

            // Dropping both pending runnables restarts the current phase with its full new length;
            // while scanning, a new scan period of 1000 ends the scan 1000 ms after this call.
            mHandler.removeCallbacks(mFinishCycleRunnable);
            mHandler.removeCallbacks(mStartCycleRunnable);

            // While scanning is disabled, only the new values are stored.
            if (!mScanningEnabled) {
                return;
            }

            if (mScanning) {
                mHandler.postDelayed(mFinishCycleRunnable, getScanPeriod());
            }
            else {
                mHandler.postDelayed(mStartCycleRunnable, getBetweenScanPeriod());
            }
        }
    }

    public void setFilter(Collection<Region> regions) {
        mRegions = regions;
    }

    @Nullable
    protected Collection<Region> getRegions() {
        return mRegions;
    }

    @Nullable
    protected BluetoothAdapter getBluetoothAdapter() {
        // The adapter is looked up lazily and cached; a null result is looked up again on the next
        // call because the field stays null.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Logger.w(TAG, "Failed to construct a BluetoothAdapter");
            }
        }

        return mBluetoothAdapter;
    }

    public void start() throws IllegalStateException {
        // A scan period of 1100 with a between-scan period of 0 throws here.
        if (mScanPeriod > 0 && mBetweenScanPeriod > 0) {
            Logger.d(TAG, "start called");
            // Repeated start calls do not restart a cycle that is already running.
            if (mScanningEnabled) {
                Logger.d(TAG, "scanning already started");
            }
            else {
                mScanningEnabled = true;

                startCycle();
            }
        }
        else {
            throw new IllegalStateException("Must set positive periods 0 first");
        }
    }

    public void stop() {
        Logger.d(TAG, "stop called");
        if (!mScanningEnabled) {
            Logger.d(TAG, "scanning already stopped");
        }
        else {
            // The flag must be cleared before finishCycle so that it schedules no further start.
            mScanningEnabled = false;

            finishCycle();
        }
    }

    /**
     * Kept in fields so removeCallbacks can cancel exactly these instances.
     */
    private Runnable mFinishCycleRunnable = new Runnable() {
        @Override
        public void run() {
            finishCycle();
        }
    };

    private Runnable mStartCycleRunnable = new Runnable() {
        @Override
        public void run() {
            startCycle();

        }
    };

    private void startCycle() {
        // Cancelling both runnables keeps at most one phase queued at a time.
        mHandler.removeCallbacks(mFinishCycleRunnable);
        mHandler.removeCallbacks(mStartCycleRunnable);

        // If Bluetooth LE is not enabled, nothing is posted, so no further cycle follows from this
        // call.
        if (mScanningEnabled && LimeEngage.with(mContext).getBluetoothLeStatus() == LimeEngage.BluetoothStatus.ENABLED) {
            mScanning = true;

            startScan();

            mHandler.postDelayed(mFinishCycleRunnable, getScanPeriod());
        }
    }

    private void finishCycle() {
        mHandler.removeCallbacks(mFinishCycleRunnable);
        mHandler.removeCallbacks(mStartCycleRunnable);

        mScanning = false;

        // With Bluetooth LE off, stopScan, onCycleEnd and the next start are all skipped.
        if (LimeEngage.with(mContext).getBluetoothLeStatus() != LimeEngage.BluetoothStatus.ENABLED) {
            return;
        }

        stopScan();

        if (mCallback != null) {
            mCallback.onCycleEnd();
        }

        if (mScanningEnabled) {
            mHandler.postDelayed(mStartCycleRunnable, getBetweenScanPeriod());
        }
    }

    public long getScanPeriod() {
        return mScanPeriod;
    }

    public long getBetweenScanPeriod() {
        return mBetweenScanPeriod;
    }

    protected abstract void stopScan();

    protected abstract void startScan();

    /**
     * Advertisements that do not parse as an iBeacon, where fromScanData returns null, are dropped
     * before the region check.
     */
    protected void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        IBeacon beacon = IBeacon.fromScanData(scanRecord, rssi, device);
        if (beacon != null) {
            if (isInRegions(beacon)) {
                if (mCallback != null) {
                    mCallback.onLeScan(beacon);
                }
            }
        }
    }

    /**
     * A beacon passes if any region contains its UUID, major and minor.
     */
    protected boolean isInRegions(IBeacon beacon) {
        if (mRegions == null || mRegions.isEmpty()) {
            return true;
        }

        for (Region region : mRegions) {
            if (region.contains(beacon.getProximityUuid(), beacon.getMajor(), beacon.getMinor())) {
                return true;
            }
        }

        return false;
    }
}
