/*
 * Thin reflection helpers that log a warning under the "PluginUtils" tag and return null instead
 * of throwing, so callers must treat null as failure.
 */
package com.ellevik.player.classes;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PluginUtils {

  private static final String LOG_TAG = "PluginUtils";

  public static Object instantiate(Class<?> ClassToInstantiate) {
    try {
      // Needs an accessible no-argument constructor. Abstract classes and interfaces end in
      // InstantiationException and a null result.
      return ClassToInstantiate.newInstance();
    } catch (InstantiationException e) {
        Log.w(LOG_TAG, "Instantiation Failure: " + e.getMessage());
    } catch (IllegalAccessException e) {
        Log.w(LOG_TAG, "Instantiation Failure: " + e.getMessage());
    }
    return null;
  }

  /**
   * Class.getMethod finds public methods only, inherited ones included.
   */
  public static Method getMethod(Class<?> ClassFrom, String name,  Class<?>... parameterTypes){
      Method method = null;
      try {
          method = ClassFrom.getMethod(name,parameterTypes);
      } catch (NoSuchMethodException e) {
          Log.w(LOG_TAG, "Reflect Failure: " + e.getMessage());
      }
      return method;
  }

  public static Object invokeMethod(Method method, Object receiver, Object ... args){
      try {
          // A null method, such as a failed getMethod result, surfaces as a NullPointerException
          // and becomes null here. A null receiver for an instance method does the same. Void and
          // null-returning methods also give null, so success and failure cannot be told apart.
          return method.invoke(receiver,args);
      } catch (IllegalAccessException e) {
          Log.w(LOG_TAG, "Invocation Failure: " + e.getMessage());
      } catch (IllegalArgumentException e) {
          Log.w(LOG_TAG, "Invocation Failure: " + e.getMessage());
      } catch (InvocationTargetException e) {
          Log.w(LOG_TAG, "Invocation Failure: " + e.getMessage());
      } catch (NullPointerException e) {
          Log.w(LOG_TAG, "Invocation Failure: " + e.getMessage());
      }
      return null;
  }
}
