package eu.sollatix.sdk.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import eu.sollatix.sdk.tools.Tools;

import java.util.Arrays;
import java.util.Locale;

/**
 * One iBeacon, identified by its proximity UUID, major and minor. The UUID is kept in lower
 * case, so a beacon from a scan equals the same beacon named by the server.
 */
public class IBeacon implements Parcelable {

    /**
     * Apple's company id, as it stands (little endian) in the manufacturer data.
     */
    public static final int APPLE_COMPANY_ID = 0x004C;
    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;
    /**
     * iBeacon type 0x02 and length 0x15 (21 bytes: UUID, major, minor, tx power).
     */
    private static final int IBEACON_TYPE = 0x02;
    private static final int IBEACON_LENGTH = 0x15;

    private String proximityUuid;
    private int major;
    private int minor;
    private int rssi;
    private int txPower;
    private double runningAverageRssi;

    public IBeacon(String proximityUuid, int major, int minor) {
        this.proximityUuid = proximityUuid.toLowerCase(Locale.US);
        this.major = major;
        this.minor = minor;
    }

    /**
     * Parses the iBeacon manufacturer data wherever it stands among the record's AD structures.
     *
     * @return the beacon, or null when the record holds no iBeacon advertisement
     */
    public static IBeacon fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device) {
        int pos = 0;
        while (scanRecord != null && pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xff;
            if (length == 0 || pos + length >= scanRecord.length) {
                return null;
            }
            int type = scanRecord[pos + 1] & 0xff;
            int data = pos + 2;
            if (type == AD_TYPE_MANUFACTURER_DATA && length == 26
                    && ((scanRecord[data] & 0xff) | (scanRecord[data + 1] & 0xff) << 8) == APPLE_COMPANY_ID
                    && scanRecord[data + 2] == IBEACON_TYPE && scanRecord[data + 3] == IBEACON_LENGTH) {
                String hex = Tools.bytesToHex(Arrays.copyOfRange(scanRecord, data + 4, data + 20));
                String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                        + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
                IBeacon beacon = new IBeacon(uuid,
                        (scanRecord[data + 20] & 0xff) << 8 | (scanRecord[data + 21] & 0xff),
                        (scanRecord[data + 22] & 0xff) << 8 | (scanRecord[data + 23] & 0xff));
                beacon.txPower = scanRecord[data + 24];
                beacon.rssi = rssi;
                beacon.runningAverageRssi = rssi;
                return beacon;
            }
            pos += length + 1;
        }
        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    public double getRunningAverageRssi() {
        return runningAverageRssi;
    }

    public void setRunningAverageRssi(double runningAverageRssi) {
        this.runningAverageRssi = runningAverageRssi;
    }

    /**
     * The id under which the rules of this beacon are stored (BeaconRuleContract.BEACON_ID).
     */
    public String getId() {
        return proximityUuid + ":" + major + ":" + minor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IBeacon)) return false;
        IBeacon other = (IBeacon) o;
        return major == other.major && minor == other.minor && proximityUuid.equals(other.proximityUuid);
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId() + " rssi " + rssi;
    }

    protected IBeacon(Parcel in) {
        proximityUuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        rssi = in.readInt();
        txPower = in.readInt();
        runningAverageRssi = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(proximityUuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(rssi);
        dest.writeInt(txPower);
        dest.writeDouble(runningAverageRssi);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IBeacon> CREATOR = new Creator<IBeacon>() {
        @Override
        public IBeacon createFromParcel(Parcel in) {
            return new IBeacon(in);
        }

        @Override
        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }
    };
}
