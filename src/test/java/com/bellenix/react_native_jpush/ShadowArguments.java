/*
 * Once Robolectric applies this shadow, Arguments.createMap returns an empty JavaOnlyMap, so
 * module code that builds maps runs without React Native's native library.
 */
package com.bellenix.react_native_jpush;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: React Native's native map cannot load on a JVM, so maps are Java-only. */
@Implements(Arguments.class)
public class ShadowArguments {

  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
