/*
 * Keeps one integer counter per class in a static map, loaded from a JSON string in the default
 * shared preferences and written back after every change. init must run first: it sets the shared
 * editor and fills the map, and both save and getNextId use that editor. getNextId raises a
 * class's counter by one, saves the map, and returns the new value.
 */
package com.fenrelia.digicaisse.realm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenrelia.digicaisse.JsonParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AutoIncrementStore {

	private static final Map<Class, Integer> store = new HashMap<Class, Integer>();
	private static SharedPreferences.Editor editor;

	public static void init(Context context) {
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		editor = prefs.edit();
		String jsonStr = prefs.getString("autoincrement_store", "{}");
		JSONObject json = JsonParser.parse(jsonStr);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			int value = json.optInt(key, 0);
			try {
				// Keys are fully qualified class names; a key whose class can't be loaded is
				// skipped and stays out of the map.
				store.put(Class.forName(key), value);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public static void save() {
		JSONObject json = new JSONObject();
		for (Map.Entry<Class, Integer> e : store.entrySet()) {
			try {
				json.put(e.getKey().getName(), e.getValue());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		editor.putString("autoincrement_store", json.toString());
		editor.commit();
	}

	public static int getNextId(Class type) {
		Integer val = store.get(type);
		// An absent class starts at 1, and a stored 4 gives 5, which is saved before it is
		// returned.
		int next = val == null ? 1 : val + 1;
		store.put(type, next);
		save();
		return next;
	}
}
