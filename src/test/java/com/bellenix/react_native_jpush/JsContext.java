/*
 * Stands in for the React host so tests can read what the module sends to JS: every JS module
 * asked for is an event emitter whose emit appends the event name and its data to two parallel
 * lists.
 */
package com.bellenix.react_native_jpush;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

/** The host's part: a React context whose JS side records each event that it gets. */
public class JsContext extends ReactApplicationContext {
  public final List<String> names = new ArrayList<String>();
  public final List<Object> data = new ArrayList<Object>();

  public JsContext(Context context) {
    super(context);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, eventData) -> {
      names.add(eventName);
      data.add(eventData);
    };
  }
}
