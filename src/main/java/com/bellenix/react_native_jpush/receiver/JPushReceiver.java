/*
 * Turns JPush broadcasts into React Native device events. onReceive reads the alert text,
 * notification ID and message ID from the intent extras before branching on the action, so every
 * branch shares them. Custom messages are only logged, received notifications emit both IDs, and
 * opened notifications emit the alert text. Emission goes through the static context held by
 * JPushModule.
 */
package com.bellenix.react_native_jpush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.bellenix.react_native_jpush.module.JPushModule;

public class JPushReceiver extends BroadcastReceiver {

    private String TAG = "JPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
          Bundle bundle = intent.getExtras();
          // Replacing missing extras with an empty bundle lets the reads below return null strings
          // and a 0 ID instead of throwing.
          if (bundle == null) bundle = new Bundle();
          String content = bundle.getString("cn.jpush.android.ALERT");
          // An absent ID reads as 0, the getInt default.
          int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
          String msgId = bundle.getString("cn.jpush.android.MSG_ID");

          Log.d(TAG, "onReceive - " + intent.getAction());
          // Calling equals on the literal lets a null action fall through to the final else.
          if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
              // Registration broadcasts are ignored.
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.e(TAG, "收到了自定义消息。消息内容是：" +
                    bundle.getString("cn.jpush.android.MESSAGE"));
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.e(TAG, "收到了通知，content:" + content);
            Log.e(TAG, "收到了通知，notificationId:" + notificationId);
            Log.e(TAG, "收到了通知，msgId:" + msgId);
            // The notification ID and message ID go out as two separate events, ID first, so JS
            // listeners must pair them themselves.
            // Until the module exists there is no JS to emit to.
            if (JPushModule.getContext() != null) {
            JPushModule.getContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ACTION_PUSH_NOTIFICATION_ID", notificationId);
            JPushModule.getContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ACTION_PUSH_MESSAGE_ID", msgId);
            }
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.e(TAG, "用户点击打开了通知");
            if (JPushModule.getContext() != null) {
            // The alert text may be null if that extra was absent.
            JPushModule.getContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ACTION_NOTIFICATION_OPENED", content);
            }
        } else {
            // Unknown actions are only logged, never emitted.
            Log.e(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

}
