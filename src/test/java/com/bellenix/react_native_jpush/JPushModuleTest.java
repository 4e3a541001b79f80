package com.bellenix.react_native_jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import com.bellenix.react_native_jpush.module.JPushModule;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JPushModuleTest {
  private Application app;
  private JPushModule module;
  private SharedPreferences sdk;
  /**
   * Argument arrays from every callback, in call order; a test that needs a clean slate clears it.
   */
  private final List<Object[]> results = new ArrayList<Object[]>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    module = (JPushModule) new JPushPackage().createNativeModules(new JsContext(app)).get(0);
    sdk = app.getSharedPreferences("jpush", Context.MODE_PRIVATE);
  }

  private Object lastResult() {
    // Throws when no callback has run yet, so an assertion on this value also proves that the
    // callback was called.
    return results.get(results.size() - 1)[0];
  }

  private static HashSet<String> set(String... values) {
    return new HashSet<String>(Arrays.asList(values));
  }

  @Test
  public void stopAndResumePush() {
    module.stopPush();
    module.isPushStopped(args -> results.add(args));
    assertEquals(true, lastResult());
    module.resumePush();
    module.isPushStopped(args -> results.add(args));
    assertEquals(false, lastResult());
  }

  @Test
  public void setAliasAndTags() {
    module.setAliasAndTags(JavaOnlyArray.of("a", "b"), "alias");
    assertEquals("alias", sdk.getString("alias", null));
    assertEquals(set("a", "b"), sdk.getStringSet("tags", null));

    // The stub would store these tags even with a null alias, so the unchanged {a, b} shows that
    // the module passes nothing on when the alias is null.
    module.setAliasAndTags(JavaOnlyArray.of("c"), null);
    assertEquals(set("a", "b"), sdk.getStringSet("tags", null));
  }

  @Test
  public void setAlias() {
    module.setAlias("alias");
    assertEquals("alias", sdk.getString("alias", null));
  }

  @Test
  public void setTag() {
    module.setTag(JavaOnlyArray.of("a", "b"));
    assertEquals(set("a", "b"), sdk.getStringSet("tags", null));
  }

  /** 40 UTF-8 bytes pass for an alias, 41 don't; a tag array's text must stay under 7 KiB. */
  @Test
  public void byteLimitsOnAliasAndTags() {
    // Thirteen three-byte characters and one ASCII letter make 40 UTF-8 bytes; appending "b" below
    // makes 41.
    String forty = "中中中中中中中中中中中中中a";
    module.setAlias(forty);
    assertEquals(forty, sdk.getString("alias", null));
    module.setAlias(forty + "b");
    module.setAliasAndTags(JavaOnlyArray.of("a"), forty + "b");
    // The 41-byte alias is refused both alone and with a valid tag, and no tags set was ever
    // written, so an over-long alias drops the whole call.
    assertEquals(forty, sdk.getString("alias", null));
    assertNull(sdk.getStringSet("tags", null));

    module.setTag(JavaOnlyArray.of("a"));
    // 7 * 1024 ASCII characters make exactly 7 KiB, which is not under the limit, so neither call
    // below may replace the tags {a}.
    char[] big = new char[7 * 1024];
    Arrays.fill(big, 'x');
    module.setTag(JavaOnlyArray.of(new String(big)));
    module.setAliasAndTags(JavaOnlyArray.of(new String(big)), "other");
    // Unlike an over-long alias, an over-long tag array drops only the tags: the alias "other" is
    // still stored.
    assertEquals("other", sdk.getString("alias", null));
    assertEquals(set("a"), sdk.getStringSet("tags", null));
  }

  @Test
  public void resumeAndPause() {
    module.onResume();
    assertTrue(sdk.getBoolean("resumed", false));
    module.onPause();
    assertFalse(sdk.getBoolean("resumed", true));
  }

  @Test
  public void reportNotificationOpened() {
    module.reportNotificationOpened("msg1");
    assertEquals(set("msg1"), sdk.getStringSet("opened", null));
  }

  @Test
  public void registrationId() {
    module.getRegistrationIDWithCallback(args -> results.add(args));
    // The stub makes a random ID on its first call and keeps it, so reading it here gives the same
    // ID the module just passed back.
    assertEquals(JPushInterface.getRegistrationID(app), lastResult());
  }

  @Test
  public void filterValidTag() {
    module.filterValidTag(JavaOnlyArray.of("ok_1", "not valid"), args -> results.add(args));
    // The result is a map from each valid tag to itself, not an array.
    assertEquals(JavaOnlyMap.of("ok_1", "ok_1"), lastResult());

    results.clear();
    module.filterValidTag(JavaOnlyArray.of(), args -> results.add(args));
    // An empty array gets no callback at all, so the caller never hears back.
    assertTrue(results.isEmpty());
  }

  @Test
  public void clearNotifications() {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (int id = 1; id <= 3; id++) {
      // IDs 1 to 3, so clearing ID 2 must leave exactly two, with 2 gone.
      manager.notify(id, new Notification());
    }
    module.clearNotificationById(2);
    assertEquals(2, shadowOf(manager).size());
    assertNull(shadowOf(manager).getNotification(2));
    module.clearAllNotifications();
    assertEquals(0, shadowOf(manager).size());
  }

  @Test
  public void setPushTime() {
    module.setPushTime(JavaOnlyArray.of(1, 3), 8, 22);
    // Days are the ints 0 to 6, which the stub stores as strings.
    assertEquals(set("1", "3"), sdk.getStringSet("push_days", null));
    assertEquals(8, sdk.getInt("push_start_hour", -1));
    assertEquals(22, sdk.getInt("push_end_hour", -1));

    module.setPushTime(JavaOnlyArray.of(), 0, 23);
    // An empty days array counts as every day, so all 7 are stored.
    assertEquals(7, sdk.getStringSet("push_days", null).size());
    module.setPushTime(JavaOnlyArray.of(2), 0, 23);
    module.setPushTime(null, 0, 23);
    // After days {2} stored a single day, a null array widens back to all 7, so null is not
    // ignored.
    assertEquals(7, sdk.getStringSet("push_days", null).size());
  }

  @Test
  public void setSilenceTime() {
    module.setSilenceTime(22, 30, 7, 5);
    // %02d pads each part to two digits: 7 and 5 become 07 and 05.
    assertEquals("22:30-07:05", sdk.getString("silence_time", null));
  }

  @Test
  public void requestPermission() {
    module.requestPermission();
    // Robolectric grants no runtime permissions unless a test grants them, so both are recorded as
    // asked.
    assertEquals(set("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"),
        sdk.getStringSet("permissions_asked", null));
  }

  @Test
  public void setLatestNotificationNumber() {
    module.setLatestNotificationNumber(5);
    assertEquals(5, sdk.getInt("latest_notification_number", -1));
  }

  @Test
  public void crashHandler() {
    module.initCrashHandler();
    assertTrue(sdk.getBoolean("crash_handler", false));
    module.stopCrashHandler();
    assertFalse(sdk.getBoolean("crash_handler", true));
  }

  @Test
  public void connectionState() {
    module.getConnectionState(args -> results.add(args));
    // The stub counts the connection as up whenever push is not stopped, so stopping push below
    // flips it to false.
    assertEquals(true, lastResult());
    module.stopPush();
    module.getConnectionState(args -> results.add(args));
    assertEquals(false, lastResult());
  }

  private static JavaOnlyMap localNotification(String requestId, ReadableMap extras) {
    // fireDate is a string of seconds: "60" should put the broadcast time 60 000 ms after the
    // moment of the call.
    return JavaOnlyMap.of("builderId", 2, "body", "content", "title", "title", "requestId", requestId,
        "fireDate", "60", "extras", extras);
  }

  @Test
  public void localNotifications() throws Exception {
    long before = System.currentTimeMillis();
    module.addLocalNotification(localNotification("11", JavaOnlyMap.of("s", "text", "n", 5, "b", true,
        "a", JavaOnlyArray.of("x", "y"))));
    // The stub keeps each notification under "local_" plus its ID, so request ID "11" is stored as
    // notification 11.
    JSONObject kept = new JSONObject(sdk.getString("local_11", null));
    assertEquals(2, kept.getInt("builderId"));
    assertEquals("title", kept.getString("title"));
    assertEquals("content", kept.getString("content"));
    long time = kept.getLong("broadcastTime");
    // Reading the clock before and after the call bounds the broadcast time, and both bounds are
    // shifted by the 60 000 ms of fireDate.
    assertTrue(time >= before + 60000 && time <= System.currentTimeMillis() + 60000);
    // Extras are stored as JSON text inside the JSON, so they are parsed a second time; strings,
    // numbers, booleans and arrays keep their JSON types.
    JSONObject extras = new JSONObject(kept.getString("extras"));
    assertEquals("text", extras.getString("s"));
    assertEquals(5, extras.getInt("n"));
    assertEquals(true, extras.get("b"));
    assertEquals("[\"x\",\"y\"]", extras.getJSONArray("a").toString());

    module.addLocalNotification(localNotification("12", null));
    module.addLocalNotification(localNotification("13", null));
    module.removeLocalNotification(JavaOnlyArray.of("11", "12"));
    assertFalse(sdk.contains("local_11") || sdk.contains("local_12"));
    assertTrue(sdk.contains("local_13"));
    module.clearLocalNotifications();
    assertFalse(sdk.contains("local_13"));
  }

  /** Maps and nulls in extras become JSON nulls; a non-numeric request ID is refused. */
  @Test
  public void localNotificationRules() throws Exception {
    JavaOnlyMap extras = new JavaOnlyMap();
    extras.putMap("m", JavaOnlyMap.of("k", "v"));
    extras.putNull("z");
    module.addLocalNotification(localNotification("1", extras));
    JSONObject kept = new JSONObject(new JSONObject(sdk.getString("local_1", null)).getString("extras"));
    // A length of 2 shows that both keys are kept with null values rather than dropped.
    assertTrue(kept.isNull("m") && kept.isNull("z") && kept.length() == 2);

    // The module does not catch the NumberFormatException from parsing "one", so it reaches the
    // JS-facing caller.
    assertThrows(NumberFormatException.class,
        () -> module.addLocalNotification(localNotification("one", null)));
  }
}
