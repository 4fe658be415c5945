/*
 * Extends the ProviGen open helper with an optional hook that runs custom schema changes during a
 * database upgrade.
 */
package eu.sollatix.sdk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tjeannin.provigen.ProviGenOpenHelper;

public class CustomProviGenOpenHelper extends ProviGenOpenHelper {
    private UpgradeRoutine mUpgradeRoutine;

    public CustomProviGenOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                                    Class[] contractClasses, UpgradeRoutine upgradeRoutine) {
        super(context, name, factory, version, contractClasses);
        mUpgradeRoutine = upgradeRoutine;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With no routine, the upgrade goes straight to ProviGen. When one is set, it runs before
        // the superclass upgrade, so its changes are already in place.
        if (mUpgradeRoutine != null) {
            mUpgradeRoutine.onUpgrade(db, oldVersion, newVersion);
        }

        super.onUpgrade(db, oldVersion, newVersion);
    }

    public static interface UpgradeRoutine {
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }
}
