/*
 * Holds the process-wide instance, a lazily built Volley queue and config values stored in
 * SharedPreferences. onCreate must run before getInstance or any config accessor, because it sets
 * mInstance and the preferences. getPrivateKey fills in the key, server time and host from the
 * server reply; until then the getters return 0 or an empty string.
 */
package com.download.studymanager;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.download.studymanager.controls.Utils;
import com.download.studymanager.download.HttpUtils;


import org.json.JSONObject;

public class MainApplication extends Application {
	public static MainApplication mInstance;
	public static final String Tag = "X-" + MainApplication.class.getSimpleName();
	public RequestQueue mRequestQueue;
	public String pathSaveTf = "none";
	public void setSaveTf(String saveTf) {
		this.pathSaveTf = saveTf;
	}
	public String getSaveTf(){
		return this.pathSaveTf;
	}

	public static synchronized MainApplication getInstance() {
		return mInstance;
	}

	private static final String SHARE_NAME = "mConfigInfo";
	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mPreferences = getSharedPreferences(SHARE_NAME, 0);
		mEditor = mPreferences.edit();
	}

	/**
	 * Built on first use with the application context, so every caller shares one queue tied to
	 * the process rather than to an activity.
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		// One shared tag on every request lets the queue cancel all of them together.
		req.setTag(Tag);
		getRequestQueue().add(req);
	}

	public boolean mIsGetPrivateKey = false;

	public void getPrivateKey() {
		// Flag stops overlapping config requests. Either listener resets it, so a failed request
		// can be tried again.
		if (!mIsGetPrivateKey) {
			mIsGetPrivateKey = true;
			HttpUtils.requesConfig(new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					mIsGetPrivateKey = false;
					try {
						// The raw response is saved and the config time updated even when msg is
						// not success, so the time marks the last reply, not the last good one.
						Utils.SaveLocal(getApplicationContext(), response.toString());
						long getConfigTime = System.currentTimeMillis() / 1000;
						getInstance().setConfigTime(getConfigTime);
						if (!response.optString("msg").equals("success")) {
							Utils.showToast(mInstance, response.optString("msg"));

						} else {
							JSONObject configJson = response.getJSONObject("data");
							setConfigTime(getConfigTime);
							setConfigKey(configJson.getString("private_key"));
							// Stored as server_timestamp plus 86400.
							setServerTime(configJson.getLong("server_timestamp") + 86400);
							setConfigHost(configJson.getString("host"));
						}
					} catch (Exception e) {
					}

				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError volleyError) {
					mIsGetPrivateKey = false;
				}
			});
		}
	}

	public void setConfigTime(long time) {

		mEditor.putLong("configTime", time);
		// apply writes in the background, while the other setters use commit, which writes before
		// returning.
		mEditor.apply();
	}

	public long getConfigTime() {

		return mPreferences.getLong("configTime", 0);
	}

	public String getConfigKey() {
		return mPreferences.getString("configKey", "");
	}

	public void setConfigKey(String key) {

		mEditor.putString("configKey", key);
		mEditor.commit();

	}

	public long getServerTime() {
		return mPreferences.getLong("configServerTime", 0);
	}

	public void setServerTime(Long timestamp) {
		mEditor.putLong("configServerTime", timestamp);
		mEditor.commit();

	}

	public String getConfigHost() {
		return mPreferences.getString("configHost", "");
	}

	public void setConfigHost(String domain) {

		mEditor.putString("configHost", domain);
		mEditor.commit();

	}

}
