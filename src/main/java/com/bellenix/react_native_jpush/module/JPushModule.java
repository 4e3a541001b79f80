/*
 * Bridges the JPush Android SDK to React Native: methods exposed to JavaScript turn bridge arrays
 * and maps into Java sets, maps or a JPushLocalNotification, forward them to JPushInterface, and
 * return results such as connection state or registration ID through callbacks. Push broadcasts
 * flow the other way: JPushReceiver checks whether the app process is in the foreground, and if so
 * the static onReceive maps the intent extras into a WritableMap and emits it to JavaScript as a
 * device event. The constructor must run before any event can be emitted, because it fills the
 * static fields that sendEvent and the receiver read. When the app is not in the foreground, an
 * opened notification relaunches the app and is then either emitted or saved to SharedPreferences,
 * depending on a stored flag.
 */
package com.bellenix.react_native_jpush.module;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.data.JPushLocalNotification;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushModule extends ReactContextBaseJavaModule {

  /**
   * Last constructed instance, set in the constructor; sendEvent emits nothing while it is null,
   * and the receiver reads its context to reach the JavaScript event emitter.
   */
  private static JPushModule gModules = null;
  private static final String MODULE_NAME = "JPushModule";
  /**
   * Shared by every bridge method as the Context passed to JPushInterface, so none of them can run
   * before a module instance exists.
   */
  private static ReactApplicationContext reactContext = null;
  /**
   * JSON text of the last notification opened while the app was not in the foreground, written by
   * JPushReceiver and also persisted under PUSH_MESSAGE when the background flag is off.
   */
  private static String holdMessage = null;
  private static String TAG = "JPushModule";

  public JPushModule(ReactApplicationContext reactApplicationContext) {
    super(reactApplicationContext);
    reactContext = reactApplicationContext;
    gModules = this;
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  public static ReactApplicationContext getContext() {
    return reactContext;
  }

  @ReactMethod
  public void stopPush() {//停止推送服务
    JPushInterface.stopPush(reactContext);
  }
  
  @ReactMethod
  public void resumePush() {//恢复推送服务
    JPushInterface.resumePush(reactContext);
  }
  
 @ReactMethod
  public void isPushStopped(Callback callback) {//返回true则停止了推送服务，否则在运行
    boolean isPushStopped = JPushInterface.isPushStopped(reactContext);
    callback.invoke(isPushStopped);
  }

  @ReactMethod
  public void setAliasAndTags(ReadableArray tagsArray,String alias){//alias 不为null时才同时设置别名和tag
    Set<String> tags = null;

   // The array's string form must be 1 to 7167 UTF-8 bytes; otherwise tags stays null and still
   // goes to JPush together with the alias.
   if(tagsArray != null && getBytesLength(tagsArray.toString()) > 0 && getBytesLength(tagsArray.toString()) < 7 * 1024){
     Log.e(TAG,tagsArray.toString());
     tags = new HashSet<String>();
     for (int i = 0; i < tagsArray.size(); i++) {
       String obj = tagsArray.getString(i);
       tags.add(obj);
     }
   }
    if(alias != null){
      int bytes = getBytesLength(alias);
      // Accepts an alias of 0 to 40 UTF-8 bytes, so an empty alias is passed through; a longer one
      // is dropped with no callback or log.
      if(bytes >= 0 && bytes <= 40){
        JPushInterface.setAliasAndTags(reactContext,alias,tags,mAliasCallback);
      }
    }
  }

  /**
   * Returns the UTF-8 byte count, not the character count, so a Chinese character counts as 3;
   * null input or an encoding failure yields 0.
   */
  public int getBytesLength(String msg) {
    int bytesLength = 0;
    if(msg != null){
      try {
        bytesLength = msg.getBytes("utf-8").length;
      }
      catch(UnsupportedEncodingException e) {
        e.printStackTrace();
      }
     }
     return bytesLength;
  }

  /**
   * Shared by the alias and tag calls; only result code 0 is logged, so any other code passes
   * without a trace.
   */
  private static final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
            case 0:
                Log.e(TAG,"调用成功");
                break;
            }
        }
    };

 // 不建议同时更新别名，同时更新tag；
  @ReactMethod
  public void setAlias(String alias) {
   if(alias != null){	
    int bytes = getBytesLength(alias);
    if(bytes >= 0 && bytes <= 40){
      JPushInterface.setAlias(reactContext,alias,mAliasCallback);
    }
   }
 }	

  @ReactMethod
  public void setTag(ReadableArray tagsArray) {	
    Set<String> tags = null;
    // Same 1 to 7167 byte limit as setAliasAndTags; when it fails, setTags is still called below
    // with a null set.
    if(tagsArray != null &&  getBytesLength(tagsArray.toString()) > 0 && getBytesLength(tagsArray.toString()) < 7 * 1024){
     Log.e(TAG,tagsArray.toString());
  
     tags = new HashSet<String>();
     for (int i = 0; i < tagsArray.size(); i++) {
       String obj = tagsArray.getString(i);
       tags.add(obj);
     }
    }
	 
    JPushInterface.setTags(reactContext,tags,mAliasCallback);
}
  @ReactMethod
  public void onResume() {
    JPushInterface.onResume(reactContext);
  }

  @ReactMethod
  public void onPause() {
    JPushInterface.onPause(reactContext);
  }


  @ReactMethod
  public void reportNotificationOpened(String msgID) {//上报用户的打开数据
    JPushInterface.reportNotificationOpened(reactContext, msgID);
  }

 //获取Registration Id
  @ReactMethod
  public void getRegistrationIDWithCallback(Callback callback){
  	String registrationId = JPushInterface.getRegistrationID(reactContext);
        callback.invoke(registrationId);
  }

  @ReactMethod
  public void filterValidTag(ReadableArray tagsArray,Callback callback){
    // String.valueOf keeps a null array from throwing here; it yields "null", which is 4 bytes and
    // so passes the size check, and the null test below then stops it.
    String str = String.valueOf(tagsArray);
    Log.e(TAG,str);
    int bytes = getBytesLength(str);
    boolean keep = false;
    if(bytes > 0 && bytes < 7 * 1024){
       keep = true;
    }
    Set<String> tags = new HashSet<String>();
    Set<String> tagsSet;
    // The callback is invoked only when this branch runs, so a null, empty or oversized array
    // leaves the JavaScript caller with no reply.
    if(tagsArray != null && tagsArray.size() > 0 && keep){
      for (int i = 0; i < tagsArray.size(); i++) {
        String obj = tagsArray.getString(i);
        tags.add(obj);
      }
      // The HashSet has already removed duplicates before JPush filters the tags; the result is
      // sent back as a map whose keys and values are both the tag, e.g. ["a","a","b"] gives
      // {a:"a", b:"b"}.
      tagsSet = JPushInterface.filterValidTags(tags);

      Iterator<String> it = tagsSet.iterator();
      WritableMap writeMap = Arguments.createMap(); 
      while(it.hasNext()){
        String key = it.next();
        writeMap.putString(key, key);
      }
      callback.invoke(writeMap);
    }
  }

  @ReactMethod
  public void clearAllNotifications() {//清除所有通知（包含本地通知和 JPush 通知）
    JPushInterface.clearAllNotifications(reactContext);
  }

  @ReactMethod	
  public void clearNotificationById(int notificationID) { //清除指定推送消息
      JPushInterface.clearNotificationById(reactContext, notificationID);
  }

  @ReactMethod
  public void setPushTime(ReadableArray daysArray, int startHour, int endHour) {//设置接收Push时间
   Set<Integer> daysSet = null;
   // A null or empty array leaves daysSet null when it is passed to JPush; the days are read as
   // ints, so each element must be a number.
   if( daysArray != null && daysArray.size() > 0 ){
      Log.e(TAG,daysArray.toString());
    
      daysSet = new HashSet<Integer>();
      for (int i = 0; i < daysArray.size(); i++) {
        int obj = daysArray.getInt(i);
        daysSet.add(obj);
      }
   }
    JPushInterface.setPushTime(reactContext,daysSet, startHour, endHour);
  }

  @ReactMethod
  public void setSilenceTime(int startHour, int startMinute, int endHour, int endMinute) {//设置静音时段
     JPushInterface.setSilenceTime(reactContext, startHour, startMinute,
                    endHour, endMinute);
  }


  @ReactMethod
  public void requestPermission(){//Android 6.0（SDK 23）及以上才动态申请权限
    int sdkVersionNumber = getSDKVersionNumber();
    // Runtime permission requests exist only from API 23 (Android 6.0); getSDKVersionNumber
    // returns 0 if parsing fails, which also skips the request.
    if (sdkVersionNumber >= 23) {
       JPushInterface.requestPermission(reactContext);
    }	
  }
  
  @ReactMethod
  public void setLatestNotificationNumber(int n){//只保留最近的 N 个通知
    JPushInterface.setLatestNotificationNumber(reactContext, n);
  }

 @ReactMethod
 public void stopCrashHandler(){ //停止极光推送crash handle
   JPushInterface.stopCrashHandler(reactContext);
 }

 @ReactMethod
 public void initCrashHandler(){ //初始化极光推送crash handle
   JPushInterface.initCrashHandler(reactContext);
 }

 @ReactMethod
  public void getConnectionState(Callback callback) { //获取与极光的服务连接状态，若与服务器是连接状态则返回true，否则返回false

	  boolean state = JPushInterface.getConnectionState(reactContext);
          callback.invoke(state);
  }
  
 @ReactMethod
 public void addLocalNotification(ReadableMap map){//添加本地通知
     JPushLocalNotification ldata = new JPushLocalNotification();

     // A null map only logs an error; no notification is added.
     if(map != null){
       if(map.hasKey("builderId")){//builderId
		   int id = map.getInt("builderId");
		   ldata.setBuilderId(id);
       }
       if(map.hasKey("body")){//body 本地通知内容，
		   String content = map.getString("body");
		   ldata.setContent(content);
       }
       if(map.hasKey("title")){//title 本地通知标题
		   String title = map.getString("title");
		   ldata.setTitle(title);
       }
       if(map.hasKey("requestId")){//requestId 本地通知唯一标识
		   // requestId arrives as a string and is parsed to a long; a non-numeric value throws
		   // NumberFormatException and the notification is not added.
		   long notificationId =  Long.parseLong(map.getString("requestId"));
		   ldata.setNotificationId(notificationId);
       }
       if(map.hasKey("fireDate")){//fireDate 本地通知触发时间，从现在起的秒数
		   // fireDate is seconds from now given as a string, e.g. "60" with the clock at 1,000,000
		   // ms gives a broadcast time of 1,060,000 ms; the 1000L keeps the multiplication in long
		   // arithmetic.
		   int broadcastTime = Integer.parseInt(map.getString("fireDate"));
		   ldata.setBroadcastTime(System.currentTimeMillis() + broadcastTime * 1000L);
       }

        if(map.hasKey("extras")){//extras 本地通知扩展信息
		ReadableMap extrasMap = map.getMap("extras");
		Map<String,Object> extras = new HashMap<String,Object>();
		if(extrasMap != null){
			ReadableMapKeySetIterator readableIt = extrasMap.keySetIterator();
			while(readableIt.hasNextKey()){
				Object valueObj = null;
				String key = readableIt.nextKey();
				// Strings, booleans and arrays keep their JavaScript form, but every number
				// becomes a double; any other type, such as a nested map or null, is stored with a
				// null value.
				ReadableType dataType = extrasMap.getType(key);
				if(dataType == ReadableType.String){
					valueObj = extrasMap.getString(key);
				}else if(dataType == ReadableType.Number){
					valueObj =extrasMap.getDouble(key);
				}else if(dataType == ReadableType.Boolean){
					valueObj = extrasMap.getBoolean(key);
				}else if(dataType == ReadableType.Array){
					valueObj =  extrasMap.getArray(key).toArrayList();
				}

				extras.put(key,valueObj);
			}
			// The extras reach JPush as one JSON string, not as a map.
			JSONObject jsonObject = new JSONObject(extras);
			ldata.setExtras(jsonObject.toString());
		}
          }
          JPushInterface.addLocalNotification(reactContext, ldata);
     }else{
     	Log.e(TAG,"map cannot be empty!");
     }
  }

 @ReactMethod
 public void removeLocalNotification(ReadableArray readableArray){//移除本地通知
   if(readableArray != null && readableArray.size() > 0){
     for(int i = 0;i < readableArray.size();i++){
       // Each ID must be a numeric string; parsing stops at the first bad one, so IDs already
       // handled stay removed and the rest are skipped.
       long id = Long.parseLong(readableArray.getString(i));
       JPushInterface.removeLocalNotification(reactContext,id);
     }
   }
 }

 @ReactMethod
 public void clearLocalNotifications(){//清空本地通知
   JPushInterface.clearLocalNotifications(reactContext);
 }

  public static int getSDKVersionNumber() {
        int sdkVersionNumber = 0;
        try {
            // Build.VERSION.SDK is the API level as a string; if it cannot be parsed the method
            // falls back to 0.
            sdkVersionNumber = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {

        }
        return sdkVersionNumber;
  }

 private static void sendEvent(String eventName, Bundle bundle) {
  	if(gModules != null){
	  WritableMap writableMap = Arguments.createMap();
	  // Translates known JPush extra keys to short names such as content, title and messageId; all
	  // other keys pass through unchanged, with every value turned into a string.
	  Set<String> keys = bundle.keySet();
	    for (String k:keys) {    
		    if("cn.jpush.android.ALERT".equals(k)){
		       writableMap.putString("content",String.valueOf(bundle.get(k)));  		
		     }else if("cn.jpush.android.EXTRA".equals(k)){
		        WritableMap extraMap = Arguments.createMap(); 
	               try { 
		          // The extra payload is parsed as JSON and each value stringified into a nested
		          // map; if it is not valid JSON, the extra entry is left out and the other keys
		          // are still sent.
		          JSONObject jsobject = new JSONObject(String.valueOf(bundle.get(k)));
			  Iterator<String> ite = jsobject.keys(); 
			  while(ite.hasNext()){ 
		              String extraKey = ite.next(); 
		              String value = jsobject.get(extraKey).toString();
		              extraMap.putString(extraKey,value); 
			  }
			writableMap.putMap("extra",extraMap);
		       }catch (JSONException e) {
			 e.printStackTrace(); 
		       }
		     }else if("cn.jpush.android.NOTIFICATION_CONTENT_TITLE".equals(k)){
		       writableMap.putString("title",String.valueOf(bundle.get(k))); 
		     }else if("cn.jpush.android.NOTIFICATION_ID".equals(k)){
		       writableMap.putString("notificationId",String.valueOf(bundle.get(k))); 
		     }else if("cn.jpush.android.NOTIFICATION_TYPE".equals(k)){ 
		       writableMap.putString("notificationType",String.valueOf(bundle.get(k))); 
		     }else if("cn.jpush.android.MSG_ID".equals(k)){ 
		       writableMap.putString("messageId",String.valueOf(bundle.get(k))); 
		     }else{
		       writableMap.putString(k,String.valueOf(bundle.get(k))); 
		     }
	    }
		// Every emitted event gets the same State marker, which the not-running path in
		// JPushReceiver adds as well.
		writableMap.putString("State","diaReceive");
	    DeviceEventManagerModule.RCTDeviceEventEmitter jsModule = gModules
                        .getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
	    //发送数据到js模块内
	    jsModule.emit(eventName, writableMap);
	}
   }

	
  public static void onReceive(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    if (bundle == null) bundle = new Bundle();
    // Each of the three JPush actions maps to its own JavaScript event name; any other action is
    // only logged.
    String action = intent.getAction();

    if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
      Log.d(TAG, "接受到推送下来的自定义消息");
      sendEvent("APP_AT_FOREGROUND_RECEIVER_CUSTOM_PUSH_MESSAGE", bundle);
    } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
      Log.d(TAG, "接受到推送下来的通知");
	   sendEvent("APP_AT_FOREGROUND_RECEIVER_PUSH_MESSAGE", bundle);
    } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
      Log.d(TAG, "用户点击打开了通知");
      sendEvent("NOTIFICATION", bundle);
       // 启动app
      if(gModules != null && gModules.getCurrentActivity() != null){
        // Relaunches the current activity's class with the push extras; FLAG_ACTIVITY_NEW_TASK is
        // needed because the receiver's context is not an Activity, and SINGLE_TOP reuses the
        // instance already on top.
        Intent mIntent = new Intent(context, gModules.getCurrentActivity().getClass());
        mIntent.putExtras(bundle);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(mIntent);
      } 
    } else {
      Log.d(TAG, "Unhandled intent - " + intent.getAction());
    }
  }
  
  /**
   * Receives JPush broadcasts. If the app is in the foreground it hands off to
   * JPushModule.onReceive; otherwise it handles only notification-opened intents and ignores all
   * other actions.
   */
  public static class JPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean running = _isApplicationRunning(context);
      if (running) {
        JPushModule.onReceive(context, intent);
       } else {
        String action = intent.getAction();
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
          Bundle bundle = intent.getExtras();
          if (bundle == null) bundle = new Bundle();
          JSONObject notificationData = new JSONObject();
          Set<String> keys = bundle.keySet();
          for(String k:keys){
	    try{
	      if("cn.jpush.android.ALERT".equals(k)){
                // Unlike sendEvent, the raw bundle values go into the JSON unchanged, so extra
                // stays an unparsed string and only notificationId is forced to a string.
                notificationData.put("content",bundle.get(k)); 
              }else if("cn.jpush.android.EXTRA".equals(k)){
                notificationData.put("extra",bundle.get(k)); 
              }
	      else if("cn.jpush.android.NOTIFICATION_CONTENT_TITLE".equals(k)){
	        notificationData.put("title",bundle.get(k));
	      }else if("cn.jpush.android.NOTIFICATION_ID".equals(k)){
                notificationData.put("notificationId",bundle.get(k)+""); 
              }else if("cn.jpush.android.NOTIFICATION_TYPE".equals(k)){ 
                notificationData.put("notificationType",bundle.get(k)); 
              }else if("cn.jpush.android.MSG_ID".equals(k)){ 
                notificationData.put("messageId",bundle.get(k)); 
              }else{
	        notificationData.put(k,bundle.get(k));
	       }
            }catch(JSONException e){

	    }
	
          }
	  try {	
            notificationData.put("State","diaReceive");
	  } catch (JSONException e) {
     	        e.printStackTrace();
	  }
          // Built before launching so it can be saved below if the JavaScript side will not get an
          // event.
          holdMessage = notificationData.toString();
          Log.e("TAG", "---------------------------startActivity");
          PackageManager pm = context.getPackageManager();
          // Launches the app's own entry activity; CLEAR_TOP removes activities above it if it is
          // already in the task.
          Intent launchIntent = pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
          launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
          context.startActivity(launchIntent);
          SharedPreferences sp = context.getSharedPreferences("future", Context.MODE_PRIVATE);
          // IS_BACKGROUND_RUN, read from the future preferences file, decides the path: if true,
          // the event is emitted right away from the raw bundle rather than the mapped JSON; if
          // false, the JSON is stored under PUSH_MESSAGE.
          boolean isBackground = sp.getBoolean("IS_BACKGROUND_RUN", false);
          Log.e("TAG", "---------------------------isBackground：" + isBackground);
          if (isBackground) {
              DeviceEventManagerModule.RCTDeviceEventEmitter jsModule = gModules
                        .getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
              // 发送数据到js模块内 
	      jsModule.emit("NOTIFICATION", Arguments.fromBundle(bundle));	
          } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("PUSH_MESSAGE", holdMessage);
            // commit writes synchronously, so the message is on disk before the receiver returns.
            editor.commit();
          }
         }
       }
     }

    /**
     * Counts the app as running only when its process has foreground importance and a non-empty
     * package list, so a process that is alive but in the background returns false and takes the
     * relaunch path.
     */
    private boolean _isApplicationRunning(Context context) {
      ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
      for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
      if (processInfo.processName.equals(context.getApplicationContext().getPackageName()))
        {
          if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
           {
            // 前台进程且包列表非空即视为正在运行
            if (processInfo.pkgList.length > 0) {
              return true;
            }
           }
         }
        }
      return false;
    }
   }
}
