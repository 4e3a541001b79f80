/*
 * Builds the module through JPushPackage on a recording JsContext and prints the first argument of
 * each callback. It then sends a notification-received broadcast through the application and
 * prints every event the module passed on to JS. Nothing is asserted; the output is the only
 * result.
 */
package com.bellenix.react_native_jpush;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bellenix.react_native_jpush.module.JPushModule;
import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The app's part, run with `mvn -B test -Dtest=Example`: calls the module as JS would. */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    JsContext js = new JsContext(app);
    JPushModule module = (JPushModule) new JPushPackage().createNativeModules(js).get(0);

    // Callbacks are lambdas over Callback's varargs; args[0] is the single value the module hands
    // back.
    module.getRegistrationIDWithCallback(args -> System.out.println("registration ID: " + args[0]));
    module.setAliasAndTags(JavaOnlyArray.of("news", "sport"), "alice");
    // The space in "bad tag" fails the tag check, so only "news" should come back in the result
    // map.
    module.filterValidTag(JavaOnlyArray.of("news", "bad tag"), args -> System.out.println("valid tags: " + args[0]));
    module.stopPush();
    module.isPushStopped(args -> System.out.println("push stopped: " + args[0]));
    module.resumePush();
    module.getConnectionState(args -> System.out.println("connected: " + args[0]));

    Intent intent = new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED");
    intent.putExtra("cn.jpush.android.ALERT", "Hello from JPush");
    intent.putExtra("cn.jpush.android.NOTIFICATION_ID", 1);
    intent.putExtra("cn.jpush.android.MSG_ID", "42");
    app.sendBroadcast(intent);
    // The broadcast is queued on the main looper, and idling it runs the receivers before the
    // recorded events are read below.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    // names and data are parallel lists that JsContext fills at the same index, in the order the
    // events were sent.
    for (int i = 0; i < js.names.size(); i++) {
      System.out.println("JS got " + js.names.get(i) + ": " + js.data.get(i));
    }
  }
}
