/*
 * Paged board loading for the search screen, using the search base class's separate static cache
 * and cursor. getBoardsInLocationWithPaging grows the cached list page by page. getBoardsForMap
 * fetches a limited set and updates the same cache and cursor, but hands the caller only the
 * boards from that response. Both skip the request when shouldLoadFromCache returns true.
 */
package com.melnoza.melnoza.managers.serverapi.pageable;

import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.interfaces.TActionListReloader;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.RemoteResponseString;
import com.melnoza.melnoza.parsers.BoardParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CachcablePagableGetBoardsInLocationForSearch extends AbstractPageableCachedControllerForSearchApi {

	public synchronized void getBoardsInLocationWithPaging(final double lat, final double lon, final double range, final boolean includeSpecial, final TActionListReloader<List<Board>> onSuccess, final TAction onFail) {

		final boolean loadedFromCache = shouldLoadFromCache(onSuccess, onFail);
		if (!loadedFromCache) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					RemoteResponseString response;
					// Only "0" leaves the cursor out; any other value, including null, is appended
					// as text, so null becomes after=null.
					if (after != null && after.equals("0")) {
						response = performHTTPGet(getBaseUrl() + "/boards?lat=" + lat + "&lon=" + lon + "&range=" + range + (!includeSpecial ? "" : "&include_special=true"));

					} else {
						response = performHTTPGet(getBaseUrl() + "/boards?lat=" + lat + "&lon=" + lon + "&range=" + range + (!includeSpecial ? "" : "&include_special=true") + "&after=" + after);
					}
					if (response.isSuccess()) {
						try {
							JSONObject jo = new JSONObject(response.getMessage());
							// Cleared before parsing, and the catch below clears it too, so the
							// loading state ends whether parsing succeeds or fails.
							isLoadingNextPage = false;

							// The first page starts a new list, and later pages append to the same
							// list object in place, so the callback receives the same growing list
							// each time.
							if (after != null && after.equals("0")) {
								loadedBoards = new ArrayList<Board>();
							}

							if(jo.isNull("next") || jo.getString("next").equals("null")) {
								after = null;
							} else {
								after = jo.getString("next");
							}

							List<Board> locationBasedModels = new BoardParser().parse(jo.getJSONArray("boards").toString());
							loadedBoards.addAll(locationBasedModels);
							onSuccess.execute(loadedBoards, false);

						} catch (JSONException e) {
							isLoadingNextPage = false;
							onFail.execute(response.getMessage());
						}
					} else {
						isLoadingNextPage = false;
						onFail.execute(response.getMessage());
					}
				}
			}).start();
		}
	}

	public synchronized void getBoardsForMap(final double lat, final double lon, final TActionListReloader<List<Board>> onSuccess, final TAction onFail) {

		final boolean loadedFromCache = shouldLoadFromCache(onSuccess, onFail);
		if (!loadedFromCache) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// This request takes no cursor, but the response's "next" field still moves
					// the shared cursor used for paging.
					RemoteResponseString response = performHTTPGet(getBaseUrl() + "/boards/limited?lat=" + lat + "&lon=" + lon);
					if (response.isSuccess()) {
						try {
							JSONObject jo = new JSONObject(response.getMessage());
							if (after != null && after.equals("0")) {
								loadedBoards = new ArrayList<Board>();
							}

							if(jo.isNull("next") || jo.getString("next").equals("null")) {
								after = null;
							} else {
								after = jo.getString("next");
							}

							List<Board> locationBasedModels = new BoardParser().parse(jo.getJSONArray("boards").toString());
							loadedBoards.addAll(locationBasedModels);

							// Only this response's boards go to the caller, even though they were
							// also added to the cache.
							onSuccess.execute(locationBasedModels, false);

						} catch (JSONException e) {
							onFail.execute(response.getMessage());
						}
					} else {
						onFail.execute(response.getMessage());
					}
				}
			}).start();
		}
	}

	/**
	 * Restarts paging but keeps the cached boards.
	 */
	public static void clearAfter() {
		after = "0";
	}

	/**
	 * Also empties the cache, so the next load cannot be served from it.
	 */
	public static void clearAll() {
		after = "0";
		loadedBoards = new ArrayList<Board>();
	}
}
