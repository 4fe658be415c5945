/*
 * Implements the scan hooks with the API 21 BluetoothLeScanner. Each region becomes a
 * manufacturer-data filter, so the platform can discard non-matching advertisements before they
 * reach the shared onLeScan, which still applies its own region check. The background flag picks
 * low-power scanning, otherwise low latency. Batched results go through the same per-result path.
 */
package eu.sollatix.sdk.service.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.beacon.Region;
import eu.sollatix.sdk.tools.Logger;
import eu.sollatix.sdk.tools.Tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CycledLeScanner21 extends CycledLeScanner {
    private ScanCallback mLeScanCallback;
    private static final String TAG = CycledLeScanner21.class.getSimpleName();

    public CycledLeScanner21(Context applicationContext,
                             long scanPeriod,
                             long betweenScanPeriod,
                             boolean backgroundFlag,
                             CycledLeScanCallback callback) {
        super(applicationContext, scanPeriod, betweenScanPeriod, backgroundFlag, callback);
    }

    @Override
    protected void stopScan() {
        if (getBluetoothAdapter() != null) {
            // The same cached callback must be given here as to startScan for the platform to stop
            // that scan.
            getBluetoothAdapter().getBluetoothLeScanner().stopScan(getLeScanCallback());
        }
    }

    @Override
    protected void startScan() {
        if (getBluetoothAdapter() != null) {
            // With no regions the filter list is empty; in every case the base class still checks
            // regions for each result.
            getBluetoothAdapter().getBluetoothLeScanner().startScan(getScanFilters(getRegions()),
                    new ScanSettings.Builder().setScanMode(mBackgroundFlag ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    getLeScanCallback());
        }
    }

    @NonNull
    private List<ScanFilter> getScanFilters(Collection<Region> regions) {
        final List<ScanFilter> scanFilters = new ArrayList<>();
        if (regions != null) {
            for (Region region : regions) {
                // Within these arrays, a 32-digit UUID fills indexes 2 to 17, the major 18 to 19
                // and the minor 20 to 21; indexes 0, 1 and 22 stay zero in the mask, so their
                // values are ignored.
                byte[] dataMask = new byte[23];
                byte[] data = new byte[23];

                // Removes every character that is not a letter or digit, such as dashes, before
                // hex decoding.
                byte[] uuidBytes = Tools.hexStringToByteArray(region.getUuid().replaceAll("[^a-zA-Z0-9]", ""));
                for (int i = 0; i < uuidBytes.length; i++) {
                    dataMask[i + 2] = (byte) 0xff;
                    data[i + 2] = uuidBytes[i];
                }
                if (region.getMajor() != null) {
                    // Mask bytes are set only when a major is given, so a null major matches any
                    // major.
                    dataMask[18] = dataMask[19] = (byte) 0xff;
                    // The value is split big-endian: major 258 gives data[18] = 1 and data[19] =
                    // 2.
                    data[18] = (byte) (region.getMajor() >> 8);
                    data[19] = (byte) (region.getMajor() & 0xff);
                }
                if (region.getMinor() != null) {
                    dataMask[20] = dataMask[21] = (byte) 0xff;
                    data[20] = (byte) (region.getMinor() >> 8);
                    data[21] = (byte) (region.getMinor() & 0xff);
                }

                // A mask byte of 0xff requires the advertised byte to equal data at that index,
                // and a zero mask byte ignores it.
                final ScanFilter sf = new ScanFilter.Builder().setManufacturerData(IBeacon.APPLE_COMPANY_ID, data, dataMask).build();
                Logger.v(TAG, Tools.bytesToHex(sf.getManufacturerData()));
                Logger.v(TAG, Tools.bytesToHex(sf.getManufacturerDataMask()));

                scanFilters.add(sf);
            }
        }
        return scanFilters;
    }

    @NonNull
    private ScanCallback getLeScanCallback() {
        if (mLeScanCallback == null) {
            // The callback is created once and reused, so stopScan passes the same instance that
            // startScan used.
            mLeScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult scanResult) {
                    // Results without a scan record are skipped.
                    if (scanResult.getScanRecord() != null) {
                        Logger.v(TAG, "got record");
                        onLeScan(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    Logger.d(TAG, "got batch records");
                    for (ScanResult scanResult : results) {
                        // The callback type is ignored by onScanResult, so 0 is passed.
                        onScanResult(0, scanResult);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failure is only logged; the cycle timing carries on as before.
                    Logger.e(TAG, "Scan Failed");
                }
            };
        }
        return mLeScanCallback;
    }
}
