/*
 * Searches boards and ads on the server. Each call starts its own thread so the caller is not
 * blocked, and results arrive through onSuccess or onFail on that background thread. The
 * synchronized modifier only covers starting the thread, not the request itself. Category search
 * and the older text search use GET with a URL-encoded query, while the current text search posts
 * a form instead.
 */
package com.melnoza.melnoza.managers.serverapi;

import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.LocationBasedModel;
import com.melnoza.melnoza.models.RemoteResponseString;
import com.melnoza.melnoza.parsers.BoardParser;
import com.melnoza.melnoza.parsers.BoardsAdsParser;
import com.melnoza.melnoza.utils.RLog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class SearchControllerApi extends AbstractServerControllerConnector {

	public synchronized void searchBoardsByCategories(final String csvCategories, final double lat, final double lon, final TAction<List<LocationBasedModel>> onSuccess, final TAction onFail) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					csvCategories.replaceAll(" ", "%20");
					// URLEncoder turns spaces into '+' and commas into %2C, so "food, bars"
					// becomes "food%2C+bars".
					String text = URLEncoder.encode(csvCategories, "UTF-8");
					RemoteResponseString response = performHTTPGet(getBaseUrl() + "/boards/categories/search?categories=" + text + "&lat=" + lat + "&lon=" + lon);
					if(response.isSuccess()) {
						List<Board> boards = new BoardParser().parse(response.getMessage());
						List<LocationBasedModel> locationBasedModels = new ArrayList<LocationBasedModel>();
						// The boards are copied into a List<LocationBasedModel> because Java
						// generics do not accept a List<Board> where that list type is expected.
						for (Board b : boards) {
							locationBasedModels.add(b);
						}
						onSuccess.execute(locationBasedModels);
					} else {
						onFail.execute(response.getMessage());
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public synchronized void searchBoardsAdsWithTextOld(final boolean isTagOnly, final String textParam, final TAction<List<LocationBasedModel>> onSuccess, final TAction onFail) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					textParam.replaceAll(" ", "%20");
					String text = URLEncoder.encode(textParam, "UTF-8");
					RemoteResponseString response;
					// isTagOnly picks the tag endpoint and otherwise the keyword endpoint; no
					// location is sent.
					if(isTagOnly) {
						response = performHTTPGet(getBaseUrl() + "/search/tags?text=" + text);
					} else {
						response = performHTTPGet(getBaseUrl() + "/search/keywords?text=" + text);
					}

					if (response.isSuccess()) {
						List<LocationBasedModel> locationBasedModels = new BoardsAdsParser().parse(response.getMessage());
						onSuccess.execute(locationBasedModels);
					} else {
						onFail.execute(response.getMessage());
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


	public synchronized void searchBoardsAdsWithText(final boolean isTagOnly, final String textParam, final Double lat, final Double lon, final TAction<List<LocationBasedModel>> onSuccess, final TAction onFail) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httppost;
				if (isTagOnly) {
					httppost = new HttpPost(getBaseUrl() + "/search/tags");
				} else {
					httppost = new HttpPost(getBaseUrl() + "/search/keywords");
				}
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

					nameValuePairs.add(new BasicNameValuePair("text", textParam));
					// Location is sent only when both coordinates are present; if only one is
					// given, neither is sent.
					if (lat != null && lon != null) {
						nameValuePairs.add(new BasicNameValuePair("lat", "" + String.valueOf(lat)));
						nameValuePairs.add(new BasicNameValuePair("lon", "" + String.valueOf(lon)));
					}

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse response = getHTTPClient().execute(httppost);
					// The body is read before the status check so the same text can be logged on
					// success or failure.
					InputStream instream = response.getEntity().getContent();
					String strResponse = convertStreamToString(instream);
					// Both 200 and 201 count as success.
					if (response.getStatusLine()
							.getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
						onSuccess.execute(new BoardsAdsParser().parse(strResponse));
						RLog.d("HTTPsss", "ServerApi.searchBoardsAdsWithText success : " + strResponse);
					} else {
						// The caller gets a fixed message; the server's body goes only to the log.
						onFail.execute("Error sending pin");
						RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.signIn: " + getBaseUrl() + "/login " + strResponse);
					}
				} catch (Exception e) {
					onFail.execute(e.getMessage());
					RLog.d("HTTPsss", "ServerApi.searchBoardsAdsWithText exception : " + e.getMessage());
				}
			}
		}).start();
	}

}
