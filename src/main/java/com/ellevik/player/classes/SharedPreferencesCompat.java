/*
 * Saves a SharedPreferences editor with apply() when the platform's Editor has it, which is looked
 * up once by reflection, and otherwise with commit().
 */
package com.ellevik.player.classes;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    /**
     * Resolved once when the class initializes; null when Editor has no public apply().
     */
    private static final Method sApplyMethod = findApplyMethod();
	
    private static Method findApplyMethod() {
    	Method method = null; 
    	try { 
    		Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
		 	method = cls.getMethod("apply");
         }
 		catch(NoSuchMethodException e) { 
 			method = null; 
 		}
    	return method; 
      }
      
      public static void apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
        	try { 
        		sApplyMethod.invoke(editor); 
        		return; 
        	} 
        	catch(InvocationTargetException unused) {} 
        	catch(IllegalAccessException unused) {} 
        }
        // Reached when apply is absent or its reflective call fails; commit writes synchronously.
        editor.commit();
      }
}
