/*
 * Base class for paged board loading with a cache. loadedBoards and the cursor after are static,
 * so every subclass instance shares one cache and one paging position, while isLoadingNextPage
 * belongs to each instance. A cursor of "0" means start from the first page, and null means the
 * server reported no further page. Callers run shouldLoadFromCache before each request and skip
 * the request when it returns true.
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

public abstract  class AbstractPageableCachedControllerApi extends AbstractServerControllerConnector {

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
		// Set on entry and reset only on the paths that skip the request; otherwise the request
		// code must clear it.
		isLoadingNextPage = true;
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

	/**
	 * Empties the cache and clears the back flag, but leaves the after cursor unchanged.
	 */
	public void clear() {
		RuntimeStatusManager.setFromBack(false);
		loadedBoards = new ArrayList<>();
	}
}
