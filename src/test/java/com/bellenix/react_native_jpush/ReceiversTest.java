/*
 * Checks how the broadcast receivers that JPushModule relies on turn JPush intents into JS events,
 * and what they do when the app is or is not running. Each test builds the module on a JsContext,
 * sends a broadcast through the application and idles the main looper, so the receivers run before
 * the recorded names and data are checked. The EXTRA value is JSON text, and its nested object
 * reaches JS as a string.
 */
package com.bellenix.react_native_jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.bellenix.react_native_jpush.module.JPushModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
  private Application app;
  private JsContext js;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    js = new JsContext(app);
    // The module is not kept: once JPushModule's static gModules and reactContext are nulled,
    // events stop reaching JS, so creating it here is what lets the receivers reach this context.
    new JPushPackage().createNativeModules(js);
  }

  /** Sends a JPush broadcast with JPush's extras through the application, as JPush would. */
  private void broadcast(String action) {
    Intent intent = new Intent("cn.jpush.android.intent." + action);
    intent.putExtra("cn.jpush.android.ALERT", "hello");
    intent.putExtra("cn.jpush.android.EXTRA", "{\"k\":\"v\",\"n\":{\"a\":1}}");
    intent.putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "title");
    intent.putExtra("cn.jpush.android.NOTIFICATION_ID", 7);
    intent.putExtra("cn.jpush.android.MSG_ID", "m1");
    app.sendBroadcast(intent);
    // Broadcasts are queued on the main looper; without idling it no receiver would run before the
    // assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void runningMessageReceived() {
    broadcast("MESSAGE_RECEIVED");
    // A custom message gives one event and nothing else.
    assertEquals(Collections.singletonList("APP_AT_FOREGROUND_RECEIVER_CUSTOM_PUSH_MESSAGE"), js.names);
  }

  @Test
  public void runningNotificationReceived() {
    broadcast("NOTIFICATION_RECEIVED");
    assertEquals(Arrays.asList("APP_AT_FOREGROUND_RECEIVER_PUSH_MESSAGE", "ACTION_PUSH_NOTIFICATION_ID",
        "ACTION_PUSH_MESSAGE_ID"), js.names);
    ReadableMap event = (ReadableMap) js.data.get(0);
    // notificationId arrives as the string "7" though it was sent as an int, and the nested EXTRA
    // object arrives as its JSON text.
    assertEquals(JavaOnlyMap.of("content", "hello", "title", "title", "notificationId", "7", "messageId", "m1",
        "State", "diaReceive", "extra", JavaOnlyMap.of("k", "v", "n", "{\"a\":1}")), event);
    // The two ID events carry raw values: the int 7 and the message ID.
    assertEquals(Arrays.asList(7, "m1"), js.data.subList(1, 3));
  }

  @Test
  public void broadcastsWithoutExtras() {
    for (String action : new String[] {"REGISTRATION", "MESSAGE_RECEIVED", "NOTIFICATION_RECEIVED"}) {
      // These intents carry no extras: REGISTRATION gives no event, and the other two still emit
      // their events.
      app.sendBroadcast(new Intent("cn.jpush.android.intent." + action));
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("APP_AT_FOREGROUND_RECEIVER_CUSTOM_PUSH_MESSAGE",
        "APP_AT_FOREGROUND_RECEIVER_PUSH_MESSAGE", "ACTION_PUSH_NOTIFICATION_ID", "ACTION_PUSH_MESSAGE_ID"), js.names);
    // With no extras the notification ID falls back to 0 and the message ID to null.
    assertEquals(Arrays.asList(0, null), js.data.subList(2, 4));
  }

  @Test
  public void notificationBeforeTheModuleExists() throws Exception {
    for (String name : new String[] {"gModules", "reactContext"}) {
      Field field = JPushModule.class.getDeclaredField(name);
      field.setAccessible(true);
      // The fields are static, so set takes null in place of an object.
      field.set(null, null);
    }
    broadcast("NOTIFICATION_RECEIVED");
    broadcast("NOTIFICATION_OPENED");
    assertTrue(js.names.isEmpty());
  }

  @Test
  public void runningNotificationOpened() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Resuming the host with an activity makes the app count as running, so opening a notification
    // goes to JS and brings this activity back.
    js.onHostResume(activity);
    broadcast("NOTIFICATION_OPENED");

    assertEquals(Arrays.asList("NOTIFICATION", "ACTION_NOTIFICATION_OPENED"), js.names);
    // The second event carries only the alert text.
    assertEquals("hello", js.data.get(1));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Activity.class.getName(), started.getComponent().getClassName());
    // Running: the activity is reused with SINGLE_TOP and gets the message ID as an extra.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
    assertEquals("m1", started.getStringExtra("cn.jpush.android.MSG_ID"));
  }

  @Test
  public void notRunningNotificationOpened() throws Exception {
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
        app.getPackageName(), 1, new String[] {app.getPackageName()});
    // A cached importance for the app's only process makes it count as not running.
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(Collections.singletonList(process));
    ComponentName launcher = new ComponentName(app, "com.example.MainActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    // The launcher must resolve through MAIN and LAUNCHER, since that is the activity started when
    // the app is not running.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

    // Even with no extras at all, the launcher is started.
    app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    broadcast("NOTIFICATION_OPENED");
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(launcher, started.getComponent());
    // Not running: CLEAR_TOP replaces SINGLE_TOP, nothing goes to JS, and the notification is kept
    // as JSON under PUSH_MESSAGE in the "future" preferences.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
    assertFalse(js.names.contains("NOTIFICATION"));
    JSONObject kept = new JSONObject(
        app.getSharedPreferences("future", Context.MODE_PRIVATE).getString("PUSH_MESSAGE", null));
    assertEquals("hello", kept.getString("content"));
    assertEquals("7", kept.get("notificationId"));
    assertEquals("diaReceive", kept.getString("State"));

    // Once IS_BACKGROUND_RUN is set, opening reaches JS again, with the data keyed by JPush's raw
    // extra names.
    app.getSharedPreferences("future", Context.MODE_PRIVATE).edit().putBoolean("IS_BACKGROUND_RUN", true).commit();
    js.names.clear();
    js.data.clear();
    broadcast("NOTIFICATION_OPENED");
    assertEquals("NOTIFICATION", js.names.get(0));
    assertEquals("hello", ((ReadableMap) js.data.get(0)).getString("cn.jpush.android.ALERT"));
  }
}
