/*
 * Loads boards near a location page by page, or all boards of one category, using the base class's
 * shared cache and cursor. After the cache check, a background thread picks the URL and parses the
 * JSON response. It then advances the cursor from the "next" field and delivers the accumulated
 * list. Failures go to onFail with the response message.
 */
package com.melnoza.melnoza.managers.serverapi.pageable;

import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.interfaces.TActionListReloader;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.BoardCategory;
import com.melnoza.melnoza.models.RemoteResponseString;
import com.melnoza.melnoza.parsers.BoardParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CachcablePagableGetBoardsInLocation extends AbstractPageableCachedControllerApi {

	public synchronized void getBoardsInLocationWithPaging(final BoardCategory boardCategory, final double lat, final double lon, final double range, final boolean includeSpecial, final TActionListReloader<List<Board>> onSuccess, final TAction onFail) {

		final boolean loadedFromCache = shouldLoadFromCache(onSuccess, onFail);
		// With a category, the request is sent even when the cache was delivered; the later
		// !loadedFromCache check keeps that result from reaching onSuccess a second time.
		if (!loadedFromCache || boardCategory != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					RemoteResponseString response;
					if (boardCategory == null) {
						// The literal "null" is treated like a missing cursor.
						if (after != null && !after.equals("0") && !after.equals("null")) {
							// A cursor such as "abc" is sent as &after=abc, and includeSpecial
							// adds include_special=true.
							response = performHTTPGet(getBaseUrl() + "/boards?lat=" + lat + "&lon=" + lon + "&range=" + range + (!includeSpecial ? "" : "&include_special=true") + "&after=" + after);
						} else {
							response = performHTTPGet(getBaseUrl() + "/boards?lat=" + lat + "&lon=" + lon + "&range=" + range + (!includeSpecial ? "" : "&include_special=true"));
						}
					} else {
						response = performHTTPGet(getBaseUrl() + "/boards/categories/search?categories=" + boardCategory.getId() + "&lat=" + lat + "&lon=" + lon);
					}
					if (response.isSuccess()) {
						if (boardCategory == null) {
							try {
								JSONObject jo = new JSONObject(response.getMessage());
								// A null cursor here means the last page was already passed, so
								// the cursor restarts at "0" and the list below is rebuilt rather
								// than appended to.
								if (after == null) {
									after = "0";
								}
								// The first page replaces the cached list; later pages append to
								// a copy of it, so the list a shown adapter holds is not changed
								// off the UI thread.
								loadedBoards = after.equals("0") ? new ArrayList<Board>() : new ArrayList<Board>(loadedBoards);

								// In org.json, isNull is true for a missing key or a JSON null; a
								// literal "null" string also ends paging.
								if (jo.isNull("next") || jo.getString("next").equals("null")) {
									after = null;
								} else {
									after = jo.getString("next");
								}

								List<Board> locationBasedModels = new BoardParser().parse(jo.getJSONArray("boards")
										.toString());
								loadedBoards.addAll(locationBasedModels);
								onSuccess.execute(loadedBoards, false);
								isLoadingNextPage = false;
							} catch (JSONException e) {
								isLoadingNextPage = false;
								onFail.execute(response.getMessage());
							}
						} else {
							if (!loadedFromCache) {
								List<Board> boards = new BoardParser().parse(response.getMessage());
								// The cache gets a copy, while the callback receives the parsed
								// list itself.
								loadedBoards = new ArrayList<Board>(boards);
								onSuccess.execute(boards, false);
							}
						}
					} else {
						isLoadingNextPage = false;
						onFail.execute(response.getMessage());
					}
				}
			}).start();
		}
	}

	/**
	 * Makes the next request go out without a cursor so its result replaces the cache.
	 */
	public static void clearAfter() {
		after = "0";
	}
}
