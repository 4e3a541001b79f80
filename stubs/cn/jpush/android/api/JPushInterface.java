/*
 * Stand-in for the JPush Android SDK's JPushInterface (no registry serves the SDK, and its push
 * server cannot be reached). It has only the members that JPushModule calls, talks to no server,
 * and keeps what each call sets in the app's SharedPreferences file "jpush".
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import cn.jpush.android.data.JPushLocalNotification;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
  public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
  public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
  public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

  private static final String[] PERMISSIONS = {
    "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"
  };

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
  }

  public static void stopPush(Context context) {
    // Only a flag is stored here; the SDK's stopPush actually stops its push service.
    prefs(context).edit().putBoolean("stopped", true).commit();
  }

  public static void resumePush(Context context) {
    prefs(context).edit().putBoolean("stopped", false).commit();
  }

  public static boolean isPushStopped(Context context) {
    return prefs(context).getBoolean("stopped", false);
  }

  /** With no server, a running push service counts as connected. */
  public static boolean getConnectionState(Context context) {
    return !isPushStopped(context);
  }

  public static void setAliasAndTags(Context context, String alias, Set<String> tags,
      TagAliasCallback callback) {
    SharedPreferences.Editor editor = prefs(context).edit();
    if (alias != null) {
      editor.putString("alias", alias);
    }
    if (tags != null) {
      editor.putStringSet("tags", tags);
    }
    editor.commit();
    // The callback runs at once, on the caller's thread, always with code 0 and the stored values;
    // the SDK reports its result later, once its server has answered.
    callback.gotResult(0, prefs(context).getString("alias", null),
        prefs(context).getStringSet("tags", null));
  }

  public static void setAlias(Context context, String alias, TagAliasCallback callback) {
    setAliasAndTags(context, alias, null, callback);
  }

  public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
    setAliasAndTags(context, null, tags, callback);
  }

  public static String getRegistrationID(Context context) {
    String id = prefs(context).getString("registration_id", null);
    if (id == null) {
      id = UUID.randomUUID().toString().replace("-", "");
      prefs(context).edit().putString("registration_id", id).commit();
    }
    return id;
  }

  /** A valid tag is 1 to 40 UTF-8 bytes of letters, digits and _!@#$&*+=.| */
  public static Set<String> filterValidTags(Set<String> tags) {
    Set<String> valid = new HashSet<String>();
    for (String tag : tags) {
      int bytes = tag.getBytes(StandardCharsets.UTF_8).length;
      if (bytes >= 1 && bytes <= 40 && tag.matches("[\\p{L}\\p{Nd}_!@#$&*+=.|]+")) {
        valid.add(tag);
      }
    }
    return valid;
  }

  public static void onResume(Context context) {
    prefs(context).edit().putBoolean("resumed", true).commit();
  }

  public static void onPause(Context context) {
    prefs(context).edit().putBoolean("resumed", false).commit();
  }

  public static void reportNotificationOpened(Context context, String msgId) {
    Set<String> opened = new HashSet<String>(prefs(context).getStringSet("opened", new HashSet<String>()));
    opened.add(msgId);
    prefs(context).edit().putStringSet("opened", opened).commit();
  }

  private static NotificationManager notificationManager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public static void clearAllNotifications(Context context) {
    notificationManager(context).cancelAll();
  }

  public static void clearNotificationById(Context context, int notificationId) {
    notificationManager(context).cancel(notificationId);
  }

  /** Null days: every day. */
  public static void setPushTime(Context context, Set<Integer> days, int startHour, int endHour) {
    Set<String> kept = new HashSet<String>();
    for (int day = 0; day < 7; day++) {
      if (days == null || days.contains(day)) {
        kept.add(String.valueOf(day));
      }
    }
    prefs(context).edit().putStringSet("push_days", kept).putInt("push_start_hour", startHour)
        .putInt("push_end_hour", endHour).commit();
  }

  public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour,
      int endMinute) {
    prefs(context).edit().putString("silence_time",
        String.format("%02d:%02d-%02d:%02d", startHour, startMinute, endHour, endMinute)).commit();
  }

  public static void setLatestNotificationNumber(Context context, int number) {
    prefs(context).edit().putInt("latest_notification_number", number).commit();
  }

  public static void initCrashHandler(Context context) {
    prefs(context).edit().putBoolean("crash_handler", true).commit();
  }

  public static void stopCrashHandler(Context context) {
    prefs(context).edit().putBoolean("crash_handler", false).commit();
  }

  /** Keeps, as asked for, the SDK's runtime permissions that the app has not been granted. */
  public static void requestPermission(Context context) {
    Set<String> asked = new HashSet<String>();
    for (String permission : PERMISSIONS) {
      // Permissions are only recorded here, never requested; the SDK's requestPermission asks the
      // user for them.
      if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        asked.add(permission);
      }
    }
    prefs(context).edit().putStringSet("permissions_asked", asked).commit();
  }

  public static void addLocalNotification(Context context, JPushLocalNotification notification) {
    // The notification is only stored here, never scheduled or shown; the SDK shows it at its
    // broadcast time.
    prefs(context).edit().putString("local_" + notification.getNotificationId(), notification.toString())
        .commit();
  }

  public static void removeLocalNotification(Context context, long notificationId) {
    prefs(context).edit().remove("local_" + notificationId).commit();
  }

  public static void clearLocalNotifications(Context context) {
    SharedPreferences.Editor editor = prefs(context).edit();
    for (String key : prefs(context).getAll().keySet()) {
      if (key.startsWith("local_")) {
        editor.remove(key);
      }
    }
    editor.commit();
  }
}
