/*
 * Uploads every stored analytics row in one request and deletes those rows once the server answers
 * ok. startSync sends an intent to this IntentService, whose onHandleIntent runs on its worker
 * thread. It reads all rows into events while tracking the highest _id, then posts them with the
 * API key, the user token and the device language. On success it removes rows up to that id.
 */
package eu.sollatix.sdk.analytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;

import eu.sollatix.sdk.LimePrefs;
import eu.sollatix.sdk.User;
import eu.sollatix.sdk.api.AnalyticsReponse;
import eu.sollatix.sdk.api.AnalyticsRequest;
import eu.sollatix.sdk.api.ServerUtils;
import eu.sollatix.sdk.data.AnalyticsContract;
import eu.sollatix.sdk.tools.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;

public class LimeAnalyticsSyncService extends IntentService {

  private static final String TAG = LimeAnalyticsSyncService.class.getSimpleName();

  public LimeAnalyticsSyncService() {
    super(TAG);
  }

  public static void startSync(Context context) {
    Intent intent = new Intent(context, LimeAnalyticsSyncService.class);
    context.startService(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Only used when at least one row was read. Deleting by _id <= maxId leaves any row whose _id
    // is above the largest one read for the next sync.
    long maxId = Long.MIN_VALUE;
    List<LimeAnalyticsEvent> events = new ArrayList<>();
    Cursor cursor = getContentResolver().query(AnalyticsContract.CONTENT_URI, null, null, null, null);
    while (cursor != null && cursor.moveToNext()) {
      events.add(AnalyticsContract.fromCursor(cursor));

      long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
      if (id > maxId) {
        maxId = id;
      }
    }
    if (cursor != null) cursor.close();
    if (events.isEmpty())
      return;

    Logger.d(TAG, "starting analytics sync (" + events.size() + ") events");
    AnalyticsReponse response;
    try {
      response = ServerUtils.server(getApplicationContext()).postAnalytics(Locale.getDefault().getLanguage(),
          new AnalyticsRequest(
              LimePrefs.with(this).getApiKey(),
              User.getCurrentUser(this).getUserToken(),
              events));
      if (response.isOk()) {
        // When the response is not ok, or the request throws a RetrofitError, every row stays in
        // the table and is sent again on the next sync.
        getContentResolver().delete(AnalyticsContract.CONTENT_URI, "_id <= ?", new String[] {maxId+""});
      }
    } catch (RetrofitError error) {
      error.printStackTrace();
    }
  }
}
