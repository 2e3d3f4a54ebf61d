/*
 * Turns a latitude and longitude into a readable address through a geocoding service whose base
 * URL comes from a string resource. A single instance, created lazily, is shared through
 * getInstance.
 */
package com.melnoza.melnoza.managers.serverapi;

import android.content.Context;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.utils.RLog;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class UtilsControllerApi extends AbstractServerControllerConnector {

	private static UtilsControllerApi instance;

	/**
	 * Creates the instance on the first call and returns the same one afterwards. The declared
	 * return type is the base class, so callers must cast to reach getFullAdressFromLatLon.
	 */
	public static AbstractServerControllerConnector getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new UtilsControllerApi();
			return instance;
		}
	}

	public synchronized void getFullAdressFromLatLon(final Context context,
													 final double lat,
													 final double lon,
													 final TAction<String> onSuccess,
													 final TAction onFail) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient client = getHTTPClient();
					// Prepare a request object
					HttpGet httpget = new HttpGet(
							context.getString(R.string.geocoding_base_url) + "/maps/api/geocode/json?latlng=" + lat + ","
									+ lon + "&sensor=false");

					// Execute the request

					HttpResponse response = client.execute(httpget);
					RLog.d("HTTPsss", "Got getFullAdressFromLatLon Response");
					HttpEntity entity = response.getEntity();
					InputStream instream = entity.getContent();
					String strResponse = convertStreamToString(instream);
					// The status code is not checked. A body without a "results" array makes
					// getJSONArray throw, which lands in the catch and calls onFail.
					JSONObject json = new JSONObject(strResponse);
					JSONArray addressObjects = json.getJSONArray("results");
					RLog.d("HTTPsss", strResponse);
					// Only the first result's formatted address is used. An empty results array
					// still counts as success and yields "Unknown".
					if (addressObjects.length() != 0) {
						onSuccess.execute(addressObjects.getJSONObject(0).getString("formatted_address"));
					} else {
						onSuccess.execute("Unknown");
					}
				} catch (Exception e) {
					RLog.d("HTTPsss", "Error on getFullAdressFromLatLon " + e.getMessage());
					onFail.execute(e.getMessage());
				}
			}
		}).start();
	}
}
