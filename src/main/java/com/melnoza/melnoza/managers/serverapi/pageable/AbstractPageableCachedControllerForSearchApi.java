/*
 * Makes the same cache decision as the home variant but keeps its own static cache and cursor, so
 * search results and home results never overwrite each other.
 */
package com.melnoza.melnoza.managers.serverapi.pageable;

import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.interfaces.TActionListReloader;
import com.melnoza.melnoza.managers.RuntimeStatusManager;
import com.melnoza.melnoza.managers.serverapi.AbstractServerControllerConnector;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.utils.FragmentLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPageableCachedControllerForSearchApi extends AbstractServerControllerConnector {

	protected static List<Board> loadedBoards = new ArrayList<Board>();
	protected static String after = "0";
	protected boolean isLoadingNextPage = false;
	private static final int HOME_FRAGMENT = 0;
	private static final int SEARCH_FRAGMENT = 1;

	public static List<Board> getLoadedBoards() {
		return loadedBoards;
	}

	public static void initLoadedBoards() {
		loadedBoards = new ArrayList<>();
	}

	public boolean isLoadingNextPage() {
		return isLoadingNextPage;
	}

	// Returns true when no server request is needed (cache was delivered or there are no more pages)
	public boolean shouldLoadFromCache(TActionListReloader<List<Board>> onSuccess, TAction onFail) {
		boolean loadedFromCache = false;
		isLoadingNextPage = true;
		// A refresh with after null returns true and calls onFail("0"). No refresh, or back
		// navigation, with three cached boards returns true and passes them with the flag true. A
		// refresh with a cursor, or an empty cache, returns false and leaves isLoadingNextPage
		// true for the request to clear.
		if (FragmentLoader.getIsFromRefresh() && after == null) {
			loadedFromCache = true;
			isLoadingNextPage = false;
			onFail.execute("0");
		} else {
			if (!FragmentLoader.getIsFromRefresh() || RuntimeStatusManager.isFromBack()) {
				if (loadedBoards != null && loadedBoards.size() > 0) {
					loadedFromCache = true;
					RuntimeStatusManager.setFromBack(false);
					isLoadingNextPage = false;
					onSuccess.execute(loadedBoards, true);
				}
			}
		}
		return loadedFromCache;
	}

}
