/*
 * Implements the scan start and stop hooks with the API 18 BluetoothAdapter LE scan calls and
 * forwards every result to the base class onLeScan. No platform filter or scan mode is passed, so
 * region filtering happens only in the base class.
 */
package eu.sollatix.sdk.service.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CycledLeScanner18 extends CycledLeScanner{
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    public CycledLeScanner18(Context context,
                             long scanPeriod,
                             long betweenScanPeriod,
                             boolean backgroundFlag,
                             CycledLeScanCallback callback) {
        super(context, scanPeriod, betweenScanPeriod, backgroundFlag, callback);
    }

    @Override
    protected void stopScan() {
        // Both hooks do nothing when no adapter can be obtained.
        if (getBluetoothAdapter() != null) {
            getBluetoothAdapter().stopLeScan(getLeScanCallback());
        }
    }

    @Override
    protected void startScan() {
        if (getBluetoothAdapter() != null) {
            getBluetoothAdapter().startLeScan(getLeScanCallback());
        }
    }

    /**
     * The callback is created once and reused, because stopLeScan must receive the same instance
     * that startLeScan was given.
     */
    private BluetoothAdapter.LeScanCallback getLeScanCallback() {
        if (mLeScanCallback == null) {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                    // The qualified call reaches the base class method; an unqualified onLeScan
                    // here would call this callback itself.
                    CycledLeScanner18.this.onLeScan(bluetoothDevice, rssi, scanRecord);
                }
            };
        }

        return mLeScanCallback;
    }
}
