/*
 * Stand-in for the JPush Android SDK's JPushLocalNotification (no registry serves the SDK): the
 * values of one local notification, as the module sets them.
 */
package cn.jpush.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushLocalNotification {
  private int builderId;
  private String content;
  private String title;
  private long notificationId;
  private long broadcastTime;
  private String extras;

  public void setBuilderId(int builderId) {
    this.builderId = builderId;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setNotificationId(long notificationId) {
    this.notificationId = notificationId;
  }

  public long getNotificationId() {
    return notificationId;
  }

  public void setBroadcastTime(long broadcastTime) {
    this.broadcastTime = broadcastTime;
  }

  public void setExtras(String extras) {
    this.extras = extras;
  }

  /** The notification as JSON text, the form in which the stand-in SDK keeps it. */
  @Override
  public String toString() {
    try {
      return new JSONObject().put("builderId", builderId).put("title", title).put("content", content)
          .put("extras", extras).put("broadcastTime", broadcastTime).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
