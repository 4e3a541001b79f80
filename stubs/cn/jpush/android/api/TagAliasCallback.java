/*
 * Stand-in for the JPush Android SDK's TagAliasCallback (no registry serves the SDK): what the
 * SDK calls back with once an alias or tags have been set.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
  void gotResult(int code, String alias, Set<String> tags);
}
