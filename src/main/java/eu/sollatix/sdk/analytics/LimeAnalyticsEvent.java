/*
 * Models one analytics record: a name, a list of name/value parameters and a timestamp held as an
 * ISO 8601 string. The constructor stamps the current time, and addParam returns the event so
 * calls can be chained. The NAME_ and PARAM_ constants supply the event names and parameter keys
 * used when events are built.
 */
package eu.sollatix.sdk.analytics;

import eu.sollatix.sdk.tools.ISO8601;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class LimeAnalyticsEvent
{
  public static final String NAME_SESSION_STARTED = "session_started";
  public static final String NAME_BEACON_FOUND = "beacon_found";
  public static final String NAME_BEACON_LOST = "beacon_lost";
  public static final String NAME_GEOFENCE_FOUND = "geofence_found";
  public static final String NAME_GEOFENCE_LOST = "geofence_lost";
  public static final String NAME_CONTENT_ADDED = "content_added";
  public static final String NAME_CONTENT_DROPPED = "content_dropped";
  public static final String NAME_NOTIFICATION_SHOWN = "notification_shown";
  public static final String NAME_NOTIFICATION_OPENED = "notification_opened";


  public static final String PARAM_BEACON_ID = "beacon";
  public static final String PARAM_GEOFENCE_ID = "geofence";
  public static final String PARAM_UUID = "uuid";
  public static final String PARAM_MAJOR = "major";
  public static final String PARAM_MINOR = "minor";
  public static final String PARAM_RULE_ID = "content_rule";
  public static final String PARAM_EVENT_TYPE = "event_type";

  public static final String PARAM_SERVICE_ENABLED = "service_enabled";

  /**
   * Starts as an empty list in the constructor; setParameters replaces the list object itself, so
   * later addParam calls add to the caller's list.
   */
  private List<Param> parameters;
  private String name;
  /**
   * Kept as formatted text rather than a number; setTimeStamp and getTimeStamp convert through
   * ISO8601 on every call.
   */
  private String time_stamp;

  public static class Param
  {
    private String name;
    private String value;

    public Param(String name, Object value)
    {
      this.name = name;
      // String.valueOf turns any value into text, so a boxed int 1 is stored as "1" and a null
      // value as the text "null".
      this.value = String.valueOf(value);
    }
  }

  public LimeAnalyticsEvent(String name)
  {
    this.name = name;
    parameters = new ArrayList<>();
    time_stamp = ISO8601.now();
  }

  public LimeAnalyticsEvent addParam(Param param)
  {
    parameters.add(param);
    return this;
  }

  public void setParameters(List<Param> parameters)
  {
    this.parameters = parameters;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setTimeStamp(long timeStamp)
  {
    this.time_stamp = ISO8601.fromTimestamp(timeStamp);
  }

  public List<Param> getParameters()
  {
    return parameters;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Parses the stored string back to a number on each call; if parsing fails, the stack trace is
   * printed and 0 is returned, so 0 means the stamp could not be read.
   */
  public long getTimeStamp()
  {
    try
    {
      return ISO8601.toTimestamp(time_stamp);
    } catch (ParseException e)
    {
      e.printStackTrace();
    }
    return 0;
  }
}
