/*
 * Stores the SDK's persistent settings in one preferences file, named by PREF_FILE_NAME, through a
 * wrapper meant for several processes. Callers get the shared singleton from with(), then call
 * getters that return a default when a key is missing. Each setter writes one key, or a related
 * pair, and commits it before returning. Some setters clamp or check their input first, so the
 * stored value may differ from the argument or the write may be refused.
 */
package eu.sollatix.sdk;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import eu.sollatix.sdk.service.GeofencesService;
import eu.sollatix.sdk.tools.Hash;
import eu.sollatix.sdk.tools.Logger;
import eu.sollatix.sdk.tools.MultiProcessSharedPreferencesWrapper;

import java.util.UUID;

/**
 * SP wrapper
 * used for all sdk settings - persistent
 */
public class LimePrefs {

    public static final String PREF_FILE_NAME = "LimePrefs";

    /**
     * Shared by every caller of with(); getters and setters go through it.
     */
    private MultiProcessSharedPreferencesWrapper mSp;
    private Context mContext;

    private LimePrefs(Context c) {
        this.mContext = c.getApplicationContext();
        this.mSp = new MultiProcessSharedPreferencesWrapper(PREF_FILE_NAME);
    }
    private static LimePrefs instance;
    /**
     * The first call fixes the context that is kept. The Application context is stored, so holding
     * the singleton does not hold an Activity.
     */
    public static LimePrefs with(Context c) {
        if (instance == null) instance = new LimePrefs(c);
        // Runs on every call, not only when the instance is created, so each caller gets a freshly
        // reacquired wrapper before reading or writing.
        instance.mSp.reacquireSharedPreferences(instance.mContext);
        return instance;
    }

    private static final String API_KEY = "apiKey";
    public String getApiKey() {
        return mSp.getString(API_KEY, null);
    }
    public void setApiKey(String apiKey) {
        mSp.edit().putString(API_KEY, apiKey).commit();
    }


    private static final String AUTO_START = "autoStart";
    public boolean isAutoStartEnabled() {
        return mSp.getBoolean(AUTO_START, true);
    }
    public void setAutoStartEnabled(boolean autoStart) {
        mSp.edit().putBoolean(AUTO_START, autoStart).commit();
    }

    private static final String BEACONS_LAST_UPDATE = "beaconsLastUpdate";
    public long getBeaconsLastScan() {
        return mSp.getLong(BEACONS_LAST_UPDATE, 0);
    }
    public void setBeaconsLastScan(long lastUpdate) {
        mSp.edit().putLong(BEACONS_LAST_UPDATE, lastUpdate).commit();
    }

    private static final String RANGING_WINDOW = "rangingWindow";
    public void setRangingSamplingWindow(Long value) {
        // A null argument removes the key, so getRangingSamplingWindow falls back to whatever
        // default its caller passes in.
        if (value == null) {
            mSp.edit().remove(RANGING_WINDOW).commit();
        } else {
            mSp.edit().putLong(RANGING_WINDOW, value).commit();
        }
    }
    public long getRangingSamplingWindow(long defvalue) {
        return mSp.getLong(RANGING_WINDOW, defvalue);
    }


    public @interface Periods {}
    private static final String PERIODS = "periods_";
    static final String PERIOD_SCAN_F = "scanF";
    static final String PERIOD_BETWEEN_SCAN_F = "betweenScanF";
    static final String PERIOD_SCAN_B = "scanB";
    static final String PERIOD_BETWEEN_SCAN_B = "betweenScanB";

    /**
     * The key is the "periods_" prefix plus the type, so PERIOD_SCAN_F is stored as
     * "periods_scanF". The four type constants keep the foreground and background values apart.
     */
    public void setPeriod(@Periods String type, long value) {
        mSp.edit().putLong(PERIODS + type, value).commit();
    }
    /**
     * The default comes from the caller; LimeEngage passes its in-memory period fields, so a saved
     * value takes precedence over them.
     */
    public long getPeriod(@Periods String type, long defvalue) {
        return mSp.getLong(PERIODS + type, defvalue);
    }

    private static final String TABLETS_ENABLED = "tablets";

    /**
     * Enable or disable SDK on tablet (default disabled)
     * @param enabled
     */
    public void setTabletsEnabled(boolean enabled) {
        mSp.edit().putBoolean(TABLETS_ENABLED, enabled).commit();
    }

    public boolean isTabletsEnabled() {
        return mSp.getBoolean(TABLETS_ENABLED, false);
    }


    private static final String DID = "did";
    /**
     * Gets (cached) hashed device unique id DID
     * @return hashed unique id
     */
    public String getDeviceId() {
        // The ID is created only once and then kept, so later calls return the same hash even if a
        // random fallback was used.
        if (!mSp.contains(DID)) {
            mSp.edit().putString(DID, generateDid()).commit();
        }
        return mSp.getString(DID, "");
    }

    /**
     * Generates Device Id
     * @return hashed device unique id (random if the device id is unavailable)
     */
    private String generateDid() {
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String uid = null;
        try {
            // Reading the telephony ID can throw SecurityException without the phone-state
            // permission. That case is logged and treated like a null ID.
            uid = tm.getDeviceId();
        } catch (SecurityException ignored) {
            Logger.w(LimeEngage.TAG, "Couldn't get device ID, need permission android.permission.READ_PHONE_STATE. Using generated id instead.");
        }
        if (uid == null) {
            // With no hardware ID, a random UUID is used instead, so the ID differs after the
            // stored key is cleared.
            uid = UUID.randomUUID().toString();
        }
        // Both sources go through the same SHA-1 hash, so callers always get a hash, never the raw
        // ID.
        return Hash.sha1(uid);
    }

    private static final String IBEACONS_CONFIG_FETCHED = "ibeaconsConfigFetched";
    public boolean getIbeaconsConfigFetched() {
        return mSp.getBoolean(IBEACONS_CONFIG_FETCHED, false);
    }
    public void setIbeaconsConfigFetched(boolean fetched) {
        mSp.edit().putBoolean(IBEACONS_CONFIG_FETCHED, fetched).commit();
    }

    private static final String GEOFENCES_ENABLED = "geofencesEnabled";
    public boolean getGeofencesEnabled() {
        return mSp.getBoolean(GEOFENCES_ENABLED, true);
    }
    public void setGeofencesEnabled(boolean enabled) {
        mSp.edit().putBoolean(GEOFENCES_ENABLED, enabled).commit();
    }

    private static final String LAST_GEOFENCES_UPDATE_LATITUDE = "lastGeofencesUpdateLatitude";
    private static final String LAST_GEOFENCES_UPDATE_LONGITUDE = "lastGeofencesUpdateLongitude";

    // Remember the last location update where the geofences were updated
    public void setLastGeofencesUpdateLocation(Location location) {
        // Latitude and longitude are stored with Double.doubleToLongBits through putLong, so the
        // full double is read back bit for bit, which a float key would not allow.
        mSp.edit().putLong(LAST_GEOFENCES_UPDATE_LATITUDE, Double.doubleToLongBits(location.getLatitude())).
                   putLong(LAST_GEOFENCES_UPDATE_LONGITUDE, Double.doubleToLongBits(location.getLongitude())).
                   commit();
    }

    /**
     * Returns true only when both keys exist, since the coordinate getters cannot tell a missing
     * value from 0.0.
     */
    public boolean hasLastGeofencesUpdateLocation() {
        return mSp.contains(LAST_GEOFENCES_UPDATE_LATITUDE) && mSp.contains(LAST_GEOFENCES_UPDATE_LONGITUDE);
    }

    public void clearLastGeofencesUpdateLocation() {
        mSp.edit().remove(LAST_GEOFENCES_UPDATE_LATITUDE).
                   remove(LAST_GEOFENCES_UPDATE_LONGITUDE).
                   commit();
    }

    public double getLastGeofencesUpdateLatitude() {
        // A missing key reads as long 0, which Double.longBitsToDouble turns into 0.0.
        return Double.longBitsToDouble(mSp.getLong(LAST_GEOFENCES_UPDATE_LATITUDE, 0));
    }

    public double getLastGeofencesUpdateLongitude() {
        return Double.longBitsToDouble(mSp.getLong(LAST_GEOFENCES_UPDATE_LONGITUDE, 0));
    }

    private static final String LOCATION_CHANGE_TO_GEOFENCES_UPDATE =
            "locationChangeToGeofencesUpdate";

    // Restrict the change to [100, 1000].
    public void setLocationChangeToGeofencesUpdate(float locationChange) {
        // Values below the GeofencesService minimum are raised to it, and values above its maximum
        // are lowered to it. The getter also defaults to that minimum.
        if (locationChange < GeofencesService.MINIMAL_DISTANCE_TO_UPDATE_GEOFENCES) {
            locationChange = GeofencesService.MINIMAL_DISTANCE_TO_UPDATE_GEOFENCES;
        }
        if (locationChange > GeofencesService.MAXIMAL_DISTANCE_TO_UPDATE_GEOFENCES) {
            locationChange = GeofencesService.MAXIMAL_DISTANCE_TO_UPDATE_GEOFENCES;
        }
        mSp.edit().putFloat(LOCATION_CHANGE_TO_GEOFENCES_UPDATE, locationChange).commit();
    }

    public float getLocationChangeToGeofencesUpdate() {
        return mSp.getFloat(LOCATION_CHANGE_TO_GEOFENCES_UPDATE, GeofencesService.MINIMAL_DISTANCE_TO_UPDATE_GEOFENCES);
    }

    private static final String GEOFENCES_LAST_UPDATE = "geofencesLastUpdate";
    public long getGeofencesLastScan() {
        return mSp.getLong(GEOFENCES_LAST_UPDATE, 0);
    }
    public void setGeofencesLastScan(long lastUpdate) {
        mSp.edit().putLong(GEOFENCES_LAST_UPDATE, lastUpdate).commit();
    }

    private static final String LOCATION_UPDATE_INTERVAL =
            "locationUpdateInterval";
    public void setLocationUpdateInterval(int locationUpdateInterval) {
        // There is only a lower bound. For example, 10000 ms is stored as 30000 ms
        // (MINIMAL_LOCATION_UPDATE_INTERVAL), while any larger value is kept unchanged.
        if (locationUpdateInterval < LimeEngage.MINIMAL_LOCATION_UPDATE_INTERVAL) {
            locationUpdateInterval = LimeEngage.MINIMAL_LOCATION_UPDATE_INTERVAL;
        }
        mSp.edit().putInt(LOCATION_UPDATE_INTERVAL, locationUpdateInterval).commit();
    }

    public int getLocationUpdateInterval() {
        // With nothing stored, this returns 5 * 60 * 1000 = 300000 ms.
        return mSp.getInt(LOCATION_UPDATE_INTERVAL,
                LimeEngage.DEFAULT_LOCATION_UPDATE_INTERVAL);
    }


    private static final String LOCATION_UPDATE_ACCURACY =
            "locationUpdateAccuracy";
    public void setLocationUpdateAccuracy(int locationUpdateAccuracy) {
        // Only the four LOCATION_UPDATE_ACCURACY_* values are stored. Any other value throws
        // IllegalArgumentException and leaves the stored setting as it was.
        if (locationUpdateAccuracy == LimeEngage.LOCATION_UPDATE_ACCURACY_HIGH
                || locationUpdateAccuracy == LimeEngage.
                LOCATION_UPDATE_ACCURACY_MEDIUM || locationUpdateAccuracy ==
                LimeEngage.LOCATION_UPDATE_ACCURACY_LOW || locationUpdateAccuracy ==
                LimeEngage.LOCATION_UPDATE_ACCURACY_DEPENDENT) {
            mSp.edit().putInt(LOCATION_UPDATE_ACCURACY, locationUpdateAccuracy).commit();
        } else {
            throw new IllegalArgumentException(locationUpdateAccuracy
                    + " is not a permitted location update accuracy setting.");
        }
    }

    public int getLocationUpdateAccuracy() {
        // With nothing stored, this returns the medium setting, which maps to the balanced-power
        // priority.
        return mSp.getInt(LOCATION_UPDATE_ACCURACY,
                LimeEngage.LOCATION_UPDATE_ACCURACY_MEDIUM);
    }
}
