/*
 * Shows the user's favourite boards or favourite ads in a list, with the mode fixed by the
 * constructor and the matching layout, view ids and loader chosen from it. On each start the list
 * comes from a static cache shared by every instance when one is held, and is otherwise fetched
 * from the server. A logged-in user's favourites are fetched by token, while a guest's are fetched
 * by the ids kept locally by FavoriteManager. A non-empty result builds an adapter whose clicks
 * push detail or create-ad fragments, and posts the UI updates through a Handler. An empty result
 * or a failure shows the empty-state layout and stops the progress bar.
 */
package com.melnoza.melnoza.fragments.forpagers;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.AdItemAdapter;
import com.melnoza.melnoza.adapter.NewBoardItemAdapter;
import com.melnoza.melnoza.cutom_controls.BoardzPB;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.AdsInBoardListFragment;
import com.melnoza.melnoza.fragments.CreateOrEditAdFragment;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.home.FavoritesFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.NonBackstackable;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.interfaces.TAction2Params;
import com.melnoza.melnoza.managers.LocManager;
import com.melnoza.melnoza.managers.RuntimeStatusManager;
import com.melnoza.melnoza.managers.data.FavoriteManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.utils.AnimAdapterUtil;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.LocationGetter;
import com.melnoza.melnoza.utils.NullVerifier;
import com.melnoza.melnoza.utils.RLog;

import java.util.List;
import java.util.Set;

public class FavoriteBoardsAdsFragment extends BaseAppFragment implements NonBackstackable {

    /**
     * Last board list fetched by any instance; it lives for the whole process until
     * forceCacheReload clears it.
     */
    private static List<Board> cachedBoards = null;
    /**
     * Last ad list fetched by any instance, kept on the same terms as cachedBoards.
     */
    private static List<Ad> cachedAds = null;
    /**
     * One flag serves both caches, so each load path also checks its own list for null or empty
     * before using it.
     */
    private static boolean shouldLoadFromCache = false;
    /**
     * Holds the first visible row last read by getLastListViewY; that method returns it at once,
     * so the field only keeps the latest reading.
     */
    private static int lastListViewY = 0;

    /**
     * True shows favourite boards and false shows favourite ads; it picks the layout, the root
     * view id and the loader.
     */
    boolean inBoardMode = true;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.TYPE_FAVORITES_BOARDS_ADS;
    }

    /**
     * The no-argument constructor gives board mode; it is also the one the framework calls when it
     * recreates a fragment.
     */
    public FavoriteBoardsAdsFragment() {
        inBoardMode = true;
    }

    public FavoriteBoardsAdsFragment(boolean inBoardMode) {
        this.inBoardMode = inBoardMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout chosen here must match the ids that getRootView and the loaders look up
        // later.
        View view = inflater.inflate(inBoardMode ? R.layout.fragment_favorite_boards_list : R.layout.fragment_favorite_ads_list, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The loader runs on every start, so coming back to the fragment either reuses the cache
        // or fetches again.
        if (inBoardMode) {
            loadBoards();
        } else {
            loadAds();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View getRootView() {
        // Depends on getView() being non-null, so it must not be called before onCreateView or
        // after the view is destroyed.
        return inBoardMode ? getView().findViewById(R.id.fragment_favorite_boards_main) : getView().findViewById(R.id.fragment_favorite_ads_main);
    }

    /**
     * Reads the first visible row of the current mode's list, stores it in the static field and
     * returns it; returns 0 when the view or the list is not present.
     */
    public int getLastListViewY() {
        if (getView() != null) {

            RLog.d("lastListViewY", "ok");

            if (inBoardMode) {
                // The list is looked up through the activity rather than this fragment's view.
                ListView lv = (ListView) getActivity().findViewById(R.id.favorite_boards_list_view);
                if (lv != null) {
                    lastListViewY = lv.getFirstVisiblePosition();
                    RLog.d("lastListViewY", String.valueOf(lastListViewY));
                    return lastListViewY;
                }
            } else {
                ListView lv = (ListView) getActivity().findViewById(R.id.favorite_ads_list_view);
                if (lv != null) {
                    lastListViewY = lv.getFirstVisiblePosition();
                    RLog.d("lastListViewY", String.valueOf(lastListViewY));
                    return lastListViewY;
                }
            }
        }
        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void loadAds() {

        try {

            // The progress bar is optional; every later step checks it for null so loading still
            // works without it.
            BoardzPB pb = null;
            if (getView() != null) {
                pb = getView().findViewById(R.id.fragment_fav_ad_list_pb);
            }
            if (pb != null) {
                pb.start(getView().getContext());
            }
            final BoardzPB finalPb = pb;
            final FavoriteManager favoriteManager = new FavoriteManager();
            // The local ids are read before it is known whether they are needed, but only the
            // guest path uses them.
            final Set<Long> localFavorites = favoriteManager.getAdIds(MelnozaApplication.getContext());
            // A Handler built with no Looper argument binds to the calling thread, which is the
            // main thread when called from onStart, so posted work can touch views.
            final Handler handler = new Handler();

            // Gets the list and whether to animate it; cached lists pass false and fresh lists
            // pass true.
            final TAction2Params<List<Ad>, Boolean> goodAction = new TAction2Params<List<Ad>, Boolean>() {
                @Override
                public void execute(final List<Ad> param, final Boolean shouldAnimate) {
                    // Both null and an empty list count as no favourites and show the empty state
                    // instead.
                    if (param != null && param.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // The view may already be gone when the posted work runs, so it is
                                // checked again here.
                                if (getView() != null) {
                                    final View v = getView().findViewById(R.id.no_favorites_ads_layout);
                                    if (v != null) {
                                        v.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });

                        // Built on the calling thread; a click on an ad pushes its detail fragment
                        // onto the back stack.
                        final AdItemAdapter adapter = new AdItemAdapter(MelnozaApplication.getContext(), param, new TAction<Ad>() {
                            @Override
                            public void execute(Ad ad) {
                                FragmentLoader.loadAndPushBack(getActivity(), new AdDetailsFragment(ad));
                            }
                        });

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    ListView lv = getActivity().findViewById(R.id.favorite_ads_list_view);
                                    if (lv != null) {
                                        // Fresh data is animated in, while cached data is set
                                        // directly so the saved scroll position can be restored.
                                        if (shouldAnimate) {
                                            AnimAdapterUtil.setAnimAdapterWithPauseScroll(lv, adapter);
                                        } else {
                                            lv.setAdapter(adapter);
                                            if (lv.getHeight() > FavoritesFragment.getLastListViewAdsTopY()) {
                                                // Restores the saved row and pixel offset kept by
                                                // FavoritesFragment, then clears them so a later
                                                // load does not jump back to the same spot.
                                                lv.setSelectionFromTop(FavoritesFragment.getLastListViewAdsTopY(), FavoritesFragment.getLastListViewAdsOffsetY());
                                                FavoritesFragment.clearLastListViewAdsY();
                                            }
                                        }
                                    }
                                }

                                if (finalPb != null) {
                                    finalPb.stop();
                                }
                            }
                        });
                    } else {
                        // The empty state is posted through the same handler, so it runs in the
                        // same order as the list updates.
                        showNoAds(handler);
                    }
                }
            };

            final Action badAction = new Action() {
                @Override
                public void execute() {
                    showNoAds(handler);
                }
            };

            // For example, if the flag is true and 3 ads are cached, they are shown at once
            // without a request; if the cached list is empty, the server is asked again even
            // though the flag is set.
            if (shouldLoadFromCache && cachedAds != null && cachedAds.size() != 0) {
                if (cachedAds != null) {
                    goodAction.execute(cachedAds, false);
                }
            } else {
                // A logged-in user's favourites come from the server account by token; guests fall
                // through to the locally stored ids.
                if (LoginManager.isUserLogedIn(getActivity())) {
                    UserControllerApi userControllerApi = new UserControllerApi();
                    userControllerApi.getFavoriteAds(LoginManager.getToken(getActivity()), new TAction<List<Ad>>() {
                        @Override
                        public void execute(List<Ad> param) {
                            // The cache is filled before the UI update, so the next start of any
                            // instance can reuse it.
                            cachedAds = param;
                            shouldLoadFromCache = true;
                            goodAction.execute(param, true);
                        }
                    }, new TAction() {
                        @Override
                        public void execute(Object param) {
                            badAction.execute();
                        }
                    });
                } else {
                    // Guest favourites are looked up by the ad ids saved on the device.
                    AdControllerApi api = new AdControllerApi();
                    api.getAdsByIds(localFavorites, new TAction<List<Ad>>() {
                        @Override
                        public void execute(List<Ad> param) {
                            cachedAds = param;
                            shouldLoadFromCache = true;
                            goodAction.execute(param, true);
                        }
                    }, new TAction() {
                        @Override
                        public void execute(Object param) {
                            badAction.execute();
                        }
                    });
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Static, so any caller can make the next load of both lists go back to the server.
     */
    public static void forceCacheReload() {
        shouldLoadFromCache = false;
        // The flag is set again by whichever list answers first, so the caches go too.
        cachedBoards = null;
        cachedAds = null;
        // Saved scroll positions are cleared as well, because they belong to the lists just
        // discarded.
        FavoritesFragment.clearAllLastListViewY();
    }

    /**
     * Follows the same cache-or-fetch path as loadAds, but for boards, with board ids and
     * location.
     */
    public void loadBoards() {

        try {
            BoardzPB pb = null;
            if (getView() != null) {
                pb = getView().findViewById(R.id.fragment_fav_board_list_pb);
            }
            if (pb != null) {
                pb.start(getView().getContext());
            }
            final FavoriteManager favoriteManager = new FavoriteManager();
            final Set<Long> localFavorites = favoriteManager.getBoardIds(MelnozaApplication.getContext());
            final BoardzPB finalPb = pb;

            final Handler handler = new Handler();

            final TAction2Params<List<Board>, Boolean> goodAction = new TAction2Params<List<Board>, Boolean>() {
                @Override
                public void execute(final List<Board> param, final Boolean shouldAnimate) {
                    if (param != null && param.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (getView() != null) {
                                    // NullVerifier.setGone is handed the result of a lookup that
                                    // may be null.
                                    NullVerifier.setGone(getView().findViewById(R.id.no_favorites_boards_layout));
                                }
                            }
                        });
                        final NewBoardItemAdapter adapter = new NewBoardItemAdapter(MelnozaApplication.getContext(), param, new TAction<Board>() {
                            @Override
                            public void execute(final Board param) {

                                // Records the favourites screen as the place the user came from
                                // before opening the board's ads.
                                FragmentLoader.setLastFragmentBeforeLoadingBoardDetails(FragmentType.TYPE_FAVORITES);

                                FragmentLoader.loadAndPushBack(getActivity(), new AdsInBoardListFragment(param));
                            }
                        }, new TAction<Board>() {
                            @Override
                            public void execute(Board param) {

                                FragmentLoader.setLastFragmentBeforeLoadingBoardDetails(FragmentType.TYPE_FAVORITES);

                                // Second click action: stores the board as the selected one before
                                // opening the create-ad fragment, which can then read it.
                                RuntimeStatusManager.setSelectedBoard(param);
                                FragmentLoader.loadAndPushBack(getActivity(), new CreateOrEditAdFragment());
                            }
                        });


                        // Posted twice so the list is filled after the pending UI work has run
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getView() != null) {
                                            ListView lv = getView().findViewById(R.id.favorite_boards_list_view);
                                            if (lv != null) {
                                                if (shouldAnimate) {
                                                    AnimAdapterUtil.setAnimAdapterWithPauseScroll(lv, adapter);
                                                } else {
                                                    lv.setAdapter(adapter);
                                                    // For example, with 12 boards and a saved top row of
                                                    // 5, the list jumps to row 5 and the saved values
                                                    // are cleared; with a saved row of 15 nothing moves
                                                    // and the values are kept.
                                                    if (adapter.getCount() > FavoritesFragment.getLastListViewBoardsTopY()) {
                                                        lv.setSelectionFromTop(FavoritesFragment.getLastListViewBoardsTopY(), FavoritesFragment.getLastListViewBoardsOffsetY());
                                                        FavoritesFragment.clearLastListViewBoardsY();
                                                    }
                                                }
                                            }
                                        }
                                        if (finalPb != null) {
                                            finalPb.stop();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        showNoBoards(handler);
                    }
                }
            };

            final Action badAction = new Action() {
                @Override
                public void execute() {
                    showNoBoards(handler);
                }
            };

            // Same cache rule as for ads: the shared flag plus a non-empty board list.
            if (shouldLoadFromCache && cachedBoards != null && cachedBoards.size() != 0) {
                if (cachedBoards != null) {
                    goodAction.execute(cachedBoards, false);
                }
            } else {
                if (LoginManager.isUserLogedIn(getActivity())) {
                    UserControllerApi userControllerApi = new UserControllerApi();
                    // The logged-in request sends the last position known to LocManager along with
                    // the token.
                    userControllerApi.getFavoriteBoards(LoginManager.getToken(getActivity()), LocManager.getInstance().getLastLat(), LocManager.getInstance().getLastLon(), new TAction<List<Board>>() {
                        @Override
                        public void execute(List<Board> param) {
                            cachedBoards = param;
                            shouldLoadFromCache = true;
                            goodAction.execute(param, true);
                        }
                    }, new TAction() {
                        @Override
                        public void execute(Object param) {
                            // On failure the empty state is shown only when a progress bar was
                            // found at start.
                            if (finalPb != null) {
                                badAction.execute();
                            }
                        }
                    });
                } else {
                    BoardControllerApi api = new BoardControllerApi();
                    // The guest request takes its position from LocationGetter's static fields and
                    // passes the locally saved board ids.
                    api.getBoardsByIds(LocationGetter.lastLat, LocationGetter.lastLon, localFavorites, new TAction<List<Board>>() {
                        @Override
                        public void execute(List<Board> param) {
                            cachedBoards = param;
                            shouldLoadFromCache = true;
                            goodAction.execute(param, true);
                        }
                    }, new TAction() {
                        @Override
                        public void execute(Object param) {
                            if (finalPb != null) {
                                badAction.execute();
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
        }
    }

    private void showNoAds(final Handler handler) {
        if (getView() != null) {
            // Nothing is posted unless both the empty-state layout and the progress bar exist in
            // the current view.
            if (getView().findViewById(R.id.no_favorites_ads_layout) != null && getView().findViewById(R.id.fragment_fav_ad_list_pb) != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The fragment may have lost its view between posting and running, so the
                        // work stops here in that case.
                        if (getView() == null) return;
                        BoardzPB pb = getView().findViewById(R.id.fragment_fav_ad_list_pb);
                        if (pb != null) {
                            pb.stop();
                        }

                        // Only the empty-state layout is made visible; the list and its adapter
                        // are left as they are.
                        View view = getView().findViewById(R.id.no_favorites_ads_layout);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the empty state for the board list, following the same steps as showNoAds.
     */
    private void showNoBoards(final Handler handler) {
        if (getView() != null) {
            if (getView().findViewById(R.id.no_favorites_boards_layout) != null && getView().findViewById(R.id.fragment_fav_board_list_pb) != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Same check as in showNoAds, because the view can be destroyed before the
                        // posted work runs.
                        if (getView() == null) return;
                        BoardzPB pb = getView().findViewById(R.id.fragment_fav_board_list_pb);
                        if (pb != null) {
                            pb.stop();
                        }

                        // The empty-state layout is looked up through the activity, while the
                        // progress bar above is looked up through this fragment's view.
                        View view = getActivity().findViewById(R.id.no_favorites_boards_layout);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }
}
