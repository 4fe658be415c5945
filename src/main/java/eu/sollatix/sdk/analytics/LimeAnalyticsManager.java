/*
 * Buffers tracked events in memory, writes them to the analytics content provider in batches, and
 * starts an upload once the table holds more than BUFFER_SIZE rows. track adds an event and then
 * either saves at once on a new thread, when the last save is older than SAVE_TO_DB_DELAY, or
 * schedules a save for that delay later. saveToDb swaps the buffer under the object lock, inserts
 * the events, counts the rows and may call flush. reset clears the buffer and the save time.
 */
package eu.sollatix.sdk.analytics;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import eu.sollatix.sdk.data.AnalyticsContract;
import eu.sollatix.sdk.data.LimeProvider;
import eu.sollatix.sdk.tools.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LimeAnalyticsManager {

  private static final String TAG = LimeAnalyticsManager.class.getSimpleName();
  private Context mContext;
  private List<LimeAnalyticsEvent> mEvents;
  private Timer mTimer;
  /**
   * Starts at 0, and reset sets it back to 0, so the next track always saves immediately.
   */
  private long mLastSaveTime;

  public static final int SAVE_TO_DB_DELAY = 30 * 1000;
  public static final int BUFFER_SIZE = 20;

  public LimeAnalyticsManager(Context context) {
    mContext = context.getApplicationContext();
    mEvents = new ArrayList<>();
    mTimer = new Timer();
  }

  public synchronized void track(LimeAnalyticsEvent event) {
    mEvents.add(event);
    // Drops any pending timed save. A cancelled Timer cannot schedule again, which is why the else
    // branch creates a new one. Events arriving less than 30 s after the last save keep pushing
    // the save back.
    mTimer.cancel();
    if (System.currentTimeMillis() - mLastSaveTime > SAVE_TO_DB_DELAY) {
      new Thread() {
        public void run() {
          saveToDb();
        }
      }.start();
    } else {
      mTimer = new Timer();
      mTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          saveToDb();
        }
      }, SAVE_TO_DB_DELAY);
    }
  }

  public void flush() {
    LimeAnalyticsSyncService.startSync(mContext);
  }

  private void saveToDb() {
    mLastSaveTime = System.currentTimeMillis();
    List<LimeAnalyticsEvent> events;
    // same lock as track(), so no event is added while the buffer is swapped
    synchronized (this) {
      events = mEvents;
      mEvents = new ArrayList<LimeAnalyticsEvent>();
    }

    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    for (LimeAnalyticsEvent event : events) {
      operations.add(ContentProviderOperation.newInsert(AnalyticsContract.CONTENT_URI)
          .withValues(AnalyticsContract.toContentValues(event))
          .build());
    }
    try {
      mContext.getContentResolver().applyBatch(LimeProvider.AUTHORITY, operations);
    } catch (RemoteException | OperationApplicationException e) {
      e.printStackTrace();
    }
    // Counts every stored row, not just this batch; with BUFFER_SIZE 20, a count of 21 starts an
    // upload and a count of 20 does not.
    Cursor c = mContext.getContentResolver().query(AnalyticsContract.CONTENT_URI,
        new String[]{"COUNT (*)"}, null, null, null);
    int count = 0;
    if (c != null && c.moveToFirst()) {
      count = c.getInt(0);
    }
    if (c != null) c.close();
    Logger.d(TAG, "count = " + count);
    if (count > BUFFER_SIZE) {
      flush();
    }
  }

  public synchronized void reset() {
    mTimer.cancel();
    mLastSaveTime = 0;
    mEvents = new ArrayList<>();
  }
}
