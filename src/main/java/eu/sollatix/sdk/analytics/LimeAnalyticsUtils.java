/*
 * Turns SDK occurrences into LimeAnalyticsEvent objects and hands them to a single
 * LimeAnalyticsManager: session start, beacons and geofences found or lost, content rules added or
 * dropped, and notifications shown or opened. Each method tracks its events and then calls flush,
 * which starts the sync service. That sync sends only rows already in the database. The events
 * just tracked reach the database when the manager's save runs, on its own thread or after its
 * timer delay, so they may go out in a later sync.
 */
package eu.sollatix.sdk.analytics;

import android.content.Context;

import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.geofence.Geofence;
import eu.sollatix.sdk.tools.Logger;

import java.util.Set;

public class LimeAnalyticsUtils
{
  private static final String TAG = LimeAnalyticsUtils.class.getSimpleName();
  private LimeAnalyticsManager mAnalyticsManager;

  public LimeAnalyticsUtils(Context context)
  {
    // Each instance owns its own manager, and so its own buffer and timer; getAnalyticsManager
    // exposes it to callers.
    mAnalyticsManager = new LimeAnalyticsManager(context);
  }

  public LimeAnalyticsManager getAnalyticsManager()
  {
    return mAnalyticsManager;
  }

  /**
   * serviceEnabled is stored as text, so 1 becomes the parameter value "1"; flush follows even
   * though the save of this event may not have run yet.
   */
  public void logSessionStart(int serviceEnabled) {
    Logger.i(TAG, "Sending session_started");
    mAnalyticsManager.track(new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_SESSION_STARTED)
        .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_SERVICE_ENABLED, serviceEnabled))
    );
    mAnalyticsManager.flush();
  }

  /**
   * Found beacons are tracked before lost ones, one event per beacon carrying its uuid, major and
   * minor. Empty sets track nothing, but flush still starts a sync for whatever rows are stored.
   */
  public void logBeacons(Set<IBeacon> foundBeacons, Set<IBeacon> lostBeacons)
  {
    for (IBeacon iBeacon : foundBeacons)
    {
      mAnalyticsManager.track(new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_BEACON_FOUND)
          .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_UUID, iBeacon.getProximityUuid()))
          .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_MAJOR, iBeacon.getMajor()))
          .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_MINOR, iBeacon.getMinor()))
      );
    }
    for (IBeacon iBeacon : lostBeacons)
    {
      mAnalyticsManager.track(new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_BEACON_LOST)
          .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_UUID, iBeacon.getProximityUuid()))
          .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_MAJOR, iBeacon.getMajor()))
          .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_MINOR, iBeacon.getMinor()))
      );
    }
    mAnalyticsManager.flush();
  }

  /**
   * Each geofence is identified only by its server id under the geofence key, found ones first;
   * flush runs once after both sets.
   */
  public void logGeofences(Set<Geofence> foundGeofences, Set<Geofence> lostGeofences)
  {
    for (Geofence geofence : foundGeofences)
    {
      mAnalyticsManager.track(new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_GEOFENCE_FOUND)
          .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_GEOFENCE_ID, geofence.getServerId()))
      );
    }
    for (Geofence geofence : lostGeofences)
    {
      mAnalyticsManager.track(new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_GEOFENCE_LOST)
          .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_GEOFENCE_ID, geofence.getServerId()))
      );
    }
    mAnalyticsManager.flush();
  }

  /**
   * The second parameter's key is not fixed: it is the identifier type reported by the rule's
   * region object, paired with that object's server id, so the key varies with the region.
   */
  public void logContent(Set<LimeRule> addedRules, Set<LimeRule> droppedRules)
  {
    for (LimeRule rule : addedRules)
    {
      mAnalyticsManager.track(new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_CONTENT_ADDED)
          .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_RULE_ID, rule.getId()))
          .addParam(new LimeAnalyticsEvent.Param(rule.getRegionObject().getIdentifierType(), rule.getRegionObject().getServerId()))
      );
    }
    for (LimeRule rule : droppedRules)
    {
      mAnalyticsManager.track(new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_CONTENT_DROPPED)
          .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_RULE_ID, rule.getId()))
          .addParam(new LimeAnalyticsEvent.Param(rule.getRegionObject().getIdentifierType(), rule.getRegionObject().getServerId()))
      );
    }
    mAnalyticsManager.flush();
  }

  /**
   * The region object's server id goes under PARAM_BEACON_ID, next to the rule id and the
   * notification's event type.
   */
  public void logNotificationShownForContentRule(LimeRule rule)
  {
    mAnalyticsManager.track(new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_NOTIFICATION_SHOWN)
        .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_BEACON_ID, rule.getRegionObject().getServerId()))
        .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_RULE_ID, rule.getId()))
        .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_EVENT_TYPE, rule.getNotification().getEventType()))
    );
    mAnalyticsManager.flush();
  }

  /**
   * Carries the same three parameters as logNotificationShownForContentRule and differs only in
   * the event name.
   */
  public void logNotificationOpenedForContentRule(LimeRule rule)
  {
    mAnalyticsManager.track(new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_NOTIFICATION_OPENED)
        .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_BEACON_ID, rule.getRegionObject().getServerId()))
        .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_RULE_ID, rule.getId()))
        .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_EVENT_TYPE, rule.getNotification().getEventType()))
    );
    mAnalyticsManager.flush();
  }
}
