/*
 * Declares the JNI bridge to the native game library. Java code drives the engine through the
 * native methods: lifecycle, surface, touch, settings lookups and a synchronous POST. In the other
 * direction, externalQuery parses a JSON parameter string and forwards it to MOMExtInterface,
 * whose replies return through retriveQuery.
 */
package com.zalmelix.mom;

import android.view.Surface;

import org.json.JSONException;
import org.json.JSONObject;

public class MOMLib
{
	static {
		// Runs once when the class is first used, so all three libraries are loaded before any
		// native method below can be called; a library that fails to load makes class
		// initialization fail.
		System.loadLibrary("fmodex");
		System.loadLibrary("fmodevent");
	    System.loadLibrary("mom");
	}
	/**
	 * Returns the native value for key, or defaultValue when it is null or empty.
	 */
	public static String get(String key, String defaultValue) {
		// With a single argument this resolves to the native get(String), not back to this method.
		String strValue = MOMLib.get(key);
		String ovalue = defaultValue;
		if (strValue != null && strValue.length() != 0) {
			ovalue = strValue;
		}
		return ovalue;
	}
	
	public static native int retriveQuery(String type, String param);
	
    /************************************************************************/
    /************************************************************************/
    /****                                                                ****/
    /****                         Native Methods                         ****/
    /****                                                                ****/
    /************************************************************************/
    /************************************************************************/
    /* looper */
    public static native void init(Surface s, int brand, int version, int lang, int ext);
    public static native void reload();
    public static native void resume();
    public static native void pause();
    public static native void step();
    
    // Update resource
    public static native int env(String url);
    public static native int extracting();
    public static native int progress();
    public static native String requestSyncPost(String url, String postData);
    
    // Configuration
    public static native int check(String key, String value);
    
    // States
    public static native String appid();
    
    // Surface
    public static native void surfaceCreated(Surface s);
    public static native void surfaceDestroyed();
    
    // Process Message
    public static native int cmd(String msg);

    // Internal Query
    public static native int set(String type, String params);
    public static native String get(String param);
    
    // User interactiviton
    public static native void touch(int type, int serial, int pid, int count, float x, float y);

	static public int externalQuery(String method, String params) {
		// Dispatch Interface Query 
		try {
			// A params string that is not valid JSON gives -1; otherwise the result is query's
			// return value.
			return MOMExtInterface.getInstance().query(method, new JSONObject(params));
		} catch (JSONException e) {
			return -1;
		}
	}
}
