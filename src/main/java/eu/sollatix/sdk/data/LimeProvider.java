/*
 * Content provider for the SDK's SQLite database, built on ProviGen, with six contract classes
 * defining its tables and URIs. onCreate derives the authority from the app's package name and
 * fills the contract list before the superclass initializes. The open helper is created lazily on
 * first use, and each batch runs inside one transaction. Schema changes between versions go
 * through LimeDbUpgradeRoutine.
 */
package eu.sollatix.sdk.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tjeannin.provigen.ProviGenProvider;
import com.tjeannin.provigen.helper.TableBuilder;

import eu.sollatix.sdk.tools.Logger;

import java.util.ArrayList;

public class LimeProvider extends ProviGenProvider {
    private static final String TAG = LimeProvider.class.getSimpleName();

    public static final int DB_VERSION = 3;

    private static final String DATABASE_NAME = "limeSdk";
    private static Class[] contracts;

    public static String AUTHORITY;

    static Uri CONTENT_URI;
    private SQLiteOpenHelper mSQLiteOpenHelper;

    private static void initProvider(Context context) {
        // Deriving the authority from the package name keeps it distinct for each host app. The
        // contracts' static CONTENT_URI fields read CONTENT_URI, so this must run before those
        // classes load.
        AUTHORITY = context.getApplicationContext().getPackageName() + ".limeprovider";
        CONTENT_URI = Uri.parse("content://" + AUTHORITY);

        contracts = new Class[] {
                RegionContract.class,
                BeaconRuleContract.class,
                BeaconContract.class,
                AnalyticsContract.class,
                GeofenceRuleContract.class,
                GeofenceContract.class
        };
    }

    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The whole batch shares one transaction: if any operation throws,
        // setTransactionSuccessful is skipped and endTransaction rolls every operation back.
        SQLiteDatabase db = openHelper(getContext()).getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] result = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean onCreate() {
        initProvider(getContext());
        Logger.i(TAG, "onCreate instance:" + this.toString() + "; Application instance:" + getContext().getApplicationContext().toString());
        return super.onCreate();
    }

    @Override
    public SQLiteOpenHelper openHelper(Context context) {
        if (mSQLiteOpenHelper == null) {
            // The helper uses the provider's own context rather than the argument and is created
            // once, so every caller shares a single helper.
            mSQLiteOpenHelper = new CustomProviGenOpenHelper(getContext(), DATABASE_NAME, null,
                    DB_VERSION, contracts, new LimeDbUpgradeRoutine());
        }
        return mSQLiteOpenHelper;
    }

    @Override
    public Class[] contractClasses() {
        return contracts;
    }

    private static class LimeDbUpgradeRoutine implements CustomProviGenOpenHelper.UpgradeRoutine {
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A step runs only when the upgrade crosses its version. For step 3, old 2 to new 3
            // and old 1 to new 3 both pass, while old 3 to new 3 does not.
            if (updateAllowed(3, oldVersion, newVersion)) {
                // Geofence server ids are unique, and a conflicting insert replaces the existing
                // row.
                new TableBuilder(GeofenceContract.class).addConstraint(GeofenceContract.GEOFENCE_SERVER_ID, "UNIQUE", "REPLACE").createTable(db);
                new TableBuilder(GeofenceRuleContract.class).createTable(db);
            }
        }

        private boolean updateAllowed(int updateVersion, int oldVersion, int newVersion) {
            return (updateVersion > oldVersion) && (updateVersion <= newVersion);
        }
    }
}
