/*
 * Loads the list of beacon region UUIDs from the server, replaces the stored regions with it, and
 * can then start BeaconScanService with one Region per UUID. The server is skipped while the
 * fetched flag in LimePrefs is set. fetchConfig clears the flag and starts the service without the
 * background extra, so it only refreshes the stored regions. fetchConfigStartScanning keeps the
 * flag and adds the extra, so scanning starts from fresh or stored UUIDs.
 */
package eu.sollatix.sdk.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import eu.sollatix.sdk.LimePrefs;
import eu.sollatix.sdk.api.ConfigResponse;
import eu.sollatix.sdk.api.ServerUtils;
import eu.sollatix.sdk.beacon.Region;
import eu.sollatix.sdk.data.LimeProvider;
import eu.sollatix.sdk.data.RegionContract;
import eu.sollatix.sdk.tools.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Service calls server API and retrieves list of beacon region UUIDs supported by host application.
 */
public class ConfigFetchService extends IntentService {

    private static final String TAG = ConfigFetchService.class.getSimpleName();

    /**
     * Boolean value determining if foreground or background scan should be started.
     */
    private static final String BACKGROUND = "background";

    @SuppressWarnings("unused")
    public static void fetchConfig(Context context) {
        // Clearing the flag first makes the next onHandleIntent call the server even if it fetched
        // before.
        setForceFetch(context);
        context.startService(new Intent(context, ConfigFetchService.class));
    }

    /**
     * Fetches ibeacons configuration from server API and starts beacon scanning service
     *
     * @param background If true a background scan is started
     * @param context    {@link android.content.Context}
     */
    public static void fetchConfigStartScanning(boolean background, Context context) {
        Intent i = new Intent(context, ConfigFetchService.class);
        i.putExtra(BACKGROUND, background);
        context.startService(i);
    }

    @SuppressWarnings("unused")
    public ConfigFetchService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Stays null when the server is skipped or the call fails, which sends the scan path below
        // to the stored UUIDs.
        List<String> uuids = null;

        try {
            boolean configFetched = LimePrefs.with(getApplicationContext()).getIbeaconsConfigFetched();

            if (!configFetched) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                //Delete old regions
                operations.add(ContentProviderOperation.newDelete(RegionContract.CONTENT_URI).build());
                //Get region UUIDs
                ConfigResponse response = ServerUtils.server(getApplicationContext()).config(LimePrefs.with(this).getApiKey());
                uuids = response.getUuids();

                //Add new regions
                if (response.getUuids() != null) {
                    for (String uuid : response.getUuids()) {
                        ContentValues cv = new ContentValues();
                        cv.put(RegionContract.UUID, uuid);
                        operations.add(ContentProviderOperation.newInsert(RegionContract.CONTENT_URI).withValues(cv).build());
                    }
                }

                // The delete of all regions and the inserts are applied together. If the response
                // has no UUIDs the batch only deletes, so loadUuids below finds no rows and no
                // scan starts.
                getContentResolver().applyBatch(LimeProvider.AUTHORITY, operations);

                // Set only after the batch succeeds, so a network or storage failure leaves the
                // flag false and the next run retries.
                LimePrefs.with(getApplicationContext()).setIbeaconsConfigFetched(true);
            }
        } catch (RetrofitError error) {
            Logger.w(TAG, "Fetching configuration failed " + error.getMessage());
        } catch (RemoteException | OperationApplicationException e) {
            Logger.w(TAG, "Saving regions to DB failed " + e.getMessage());
        }

        // Scanning starts only for intents from fetchConfigStartScanning. The extra's presence,
        // not its value, selects this path, and its value then picks background or foreground scan
        // periods.
        if (intent.hasExtra(BACKGROUND)) {
            if (uuids == null) {
                uuids = loadUuids();
            }
            List<Region> regionList = new ArrayList<>();
            for (String uuid : uuids) {
                regionList.add(new Region(uuid));
            }

            // An empty list, for example no stored regions after a failed fetch, starts no scan.
            if (!regionList.isEmpty()) {
                BeaconScanService.startScanning(regionList, intent.getBooleanExtra(BACKGROUND, false), this);
            }
        }
    }

    private List<String> loadUuids() {
        List<String> uuids = new ArrayList<>();
        Cursor cursor = getContentResolver().query(RegionContract.CONTENT_URI, null, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            uuids.add(cursor.getString(cursor.getColumnIndex(RegionContract.UUID)));
        }
        if (cursor != null) {
            cursor.close();
        }
        return uuids;
    }

    public static void setForceFetch(Context context) {
        LimePrefs.with(context).setIbeaconsConfigFetched(false);
    }
}
