/*
 * Collects user attributes as a map from key to JSON text. Each setter encodes its value as a
 * small typed JSON object string and replaces any earlier value for the same key. convertToMap
 * wraps that live map under the key attributes for sending, and clone gives an independent copy.
 */
package jp.co.privonia.sdk.messaging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * ユーザー属性クラス
 *
 */
public class CustomAttribute implements Cloneable {
  Map<String, String> attributes;

  public CustomAttribute() {
    attributes = new HashMap<String, String>();
  }

  private void putDate(String key, int year, int month, int date) {
    attributes.put(key, "{\"datetime\": {" + "\"year\": " + year + "," +
            "\"month\": " + month + "," +
            "\"date\": " + date + "}}");
  }

  @Override
  public CustomAttribute clone() {
    CustomAttribute c = null;
    try {
      c = (CustomAttribute)super.clone();
      // Copies the map so later setters on the clone do not change the original; on failure the
      // method returns null.
      c.attributes = new HashMap<String, String>(attributes);
    } catch (Throwable e) {
      MessagingHelper.logError(e);
    }
    return c;
  }

  public Map<String, Object> convertToMap() {
    return new HashMap<String, Object>() {{
      put("attributes", attributes);
    }};
  }

  public void removeAttribute(String key) {
    attributes.remove(key);
  }

  public void setBoolean(String key, boolean value) {
    attributes.put(key, "{\"bool_value\": {" + "\"value\": " + value + "}}");
  }

  public void setDate(String key, int year, int month, int date) {
    putDate(key, year, month, date);
  }

  public void setDate(String key, Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(date.getTime());
    // Calendar months start at 0, so a March date reads 2 and is stored as month 3; the device's
    // default time zone decides which day is taken.
    putDate(key, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DATE));
  }

  public void setInteger(String key, int value) {
    attributes.put(key, "{\"sint_value\": {" + "\"value\": " + value + "}}");
  }

  public void setString(String key, String value) {
    // JSONObject.quote adds the surrounding quotes and escapes characters such as quotes and
    // backslashes, so the value cannot break the JSON text.
    attributes.put(key, "{\"string_value\": {" + "\"value\": " + JSONObject.quote(value) + "}}");
  }

  public void setStringArray(String key, List<String> value) {
    StringBuffer buf = new StringBuffer();
    for (String s : value) {
      buf.append(JSONObject.quote(s)).append(",");
    }
    String str = buf.toString();
    // Drops the trailing comma: for a and b the buffer holds "a","b", and becomes "a","b"; an
    // empty list stays empty and gives [].
    if (!str.isEmpty()) {
      str = str.substring(0, str.length() - 1);
    }
    attributes.put(key, "{\"string_array\": {" + "\"array\": " + "[" + str + "]" + "}}");
  }

  public void setTime(String key, long time) {
    try {
      // time is in seconds: 90 becomes 90000 ms and is written in UTC with time part
      // 00:01:30.000Z, the milliseconds always fixed at zero.
      Date date = new Date(time * 1000);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      String formatDate = sdf.format(date);
      attributes.put(key, "{\"timestamp\": \"" + formatDate + "\"}");
    } catch (Exception e) {
      MessagingHelper.logError(e);
    }
  }
}
