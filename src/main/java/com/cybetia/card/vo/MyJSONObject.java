/*
 * A JSONObject whose typed getters return a default ("", 0, 0d, 0, false or null) instead of
 * throwing when the key is absent. Nested objects are rewrapped as MyJSONObject, so the same
 * lenient lookups apply at every depth of the tree.
 */
package com.cybetia.card.vo;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJSONObject extends JSONObject {

	public MyJSONObject(String s) throws JSONException {
		super(s);
	}

	public MyJSONObject(JSONObject jo, String[] names) throws JSONException {
		super(jo, names);
	}

	@Override
	public String getString(String s) {
		String result = "";
		// The catch also covers a key that is present but cannot be converted, so that case
		// returns "" as well; the number getters below behave the same way with 0.
		try {
			result = has(s) ? super.getString(s) : "";
		} catch (JSONException e) {
		}
		return result;
	}

	@Override
	public int getInt(String s) {
		int result = 0;
		try {
			result = has(s) ? super.getInt(s) : 0;
		} catch (JSONException e) {
		}
		return result;
	}

	@Override
	public double getDouble(String s) {
		double result = 0d;
		try {
			result = has(s) ? super.getDouble(s) : 0d;
		} catch (JSONException e) {
		}
		return result;
	}

	@Override
	public long getLong(String s) {
		long result = 0;
		try {
			result = has(s) ? super.getLong(s) : 0;
		} catch (JSONException e) {
		}
		return result;
	}

	@Override
	public MyJSONObject getJSONObject(String s) throws JSONException {
		MyJSONObject result = null;
		// Unlike the scalar getters, a present value that is not an object still throws
		// JSONException.
		if (has(s)) {
			JSONObject obj = super.getJSONObject(s);
			return convertJSONObject2My(obj);
		}
		return result;
	}

	@Override
	public JSONArray getJSONArray(String s) throws JSONException {
		if (has(s)) {
			JSONArray jsonArray = super.getJSONArray(s);
			int size = jsonArray.length();
			// 将数组中的每个对象替换为 MyJSONObject
			for (int i = 0; i < size; i++) {
				JSONObject jo = jsonArray.getJSONObject(i);
				// Replaces the element in the stored array itself, so later reads of this key see
				// the wrapped objects.
				jsonArray.put(i, convertJSONObject2My(jo));
			}
			return jsonArray;
		}
		return null;
	}

	@Override
	public Object get(String s) throws JSONException {
		return has(s) ? super.get(s) : null;
	}

	@Override
	public boolean getBoolean(String s) throws JSONException {
		return has(s) ? super.getBoolean(s) : false;
	}

	/**
	 * Copies the object by passing all of its keys to the JSONObject(jo, names) constructor, which
	 * builds the MyJSONObject from those named entries.
	 */
	private MyJSONObject convertJSONObject2My(JSONObject jo) throws JSONException {
		@SuppressWarnings("rawtypes")
		Iterator it = jo.keys();
		String[] keys = new String[jo.length()];
		int i = 0;
		while (it.hasNext()) {
			String aKey = (String) it.next();
			keys[i++] = aKey;
		}
		return new MyJSONObject(jo, keys);
	}
}
