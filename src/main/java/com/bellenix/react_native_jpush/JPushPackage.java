/*
 * Hands React Native exactly one native module, a JPushModule built on the context the host
 * passes, and no view managers, so JS can call into JPush but gets no native views.
 */
package com.bellenix.react_native_jpush;

import com.bellenix.react_native_jpush.module.JPushModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** What a React Native app registers to hand JS calls on to JPushModule. */
public class JPushPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module is built on every call, so each caller gets its own instance bound to the
    // context it passes.
    return Collections.<NativeModule>singletonList(new JPushModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
