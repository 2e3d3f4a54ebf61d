/*
 * Drives a search screen with three tabs: keyword search, location search shown either on a child
 * map fragment or as a paged board list, and search by board categories. The active tab lives in
 * the static curMode, while texts, coordinates, found models and flags go into the
 * SearchFragmentState singleton, so onPause can save them and reloadState, run at the end of
 * onResume, can rebuild the same screen in a fresh instance. User actions reach performSearch,
 * setupTagsTabUi or the map callbacks wired in setActionsForMapFragment. These start server,
 * geocoding or paging requests whose answers are posted back through Handlers and shown by
 * displayAdsBoards or displayBoardsOnly. Map state moves between the map child, the
 * lastFound/lastPin fields and SearchFragmentState whenever the user flips between map and list.
 */
package com.melnoza.melnoza.fragments.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.AdItemAdapter;
import com.melnoza.melnoza.adapter.NewBoardItemAdapter;
import com.melnoza.melnoza.adapter.TagSelectAdapter;
import com.melnoza.melnoza.adapter.combined.AlternatingAdapter;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.AdsInBoardListFragment;
import com.melnoza.melnoza.fragments.CreateOrEditAdFragment;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.abs.BaseHomeFragment;
import com.melnoza.melnoza.fragments.search.SearchListFragment;
import com.melnoza.melnoza.fragments.search.SearchMapFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.AfterTextChangedWatcher;
import com.melnoza.melnoza.interfaces.LocationSearchListener;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.interfaces.TActionListReloader;
import com.melnoza.melnoza.managers.LocManager;
import com.melnoza.melnoza.managers.RuntimeStatusManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.outerservices.GeocodingService;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.managers.serverapi.SearchControllerApi;
import com.melnoza.melnoza.managers.serverapi.pageable.AbstractPageableCachedControllerForSearchApi;
import com.melnoza.melnoza.managers.serverapi.pageable.CachcablePagableGetBoardsInLocationForSearch;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.BoardCategory;
import com.melnoza.melnoza.models.LocationBasedModel;
import com.melnoza.melnoza.models.state.SearchFragmentState;
import com.melnoza.melnoza.models.temp.LatLngAddress;
import com.melnoza.melnoza.utility_services.BoardAdByLocationService;
import com.melnoza.melnoza.utils.ActionBarSetter;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.LocationGetter;
import com.melnoza.melnoza.utils.NullVerifier;
import com.melnoza.melnoza.utils.RLog;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for the three tab buttons, which onClick tells apart by comparing
 * view identity against the btn fields.
 */
public class SearchFragment extends BaseHomeFragment implements View.OnClickListener {

    /**
     * Filled on the first getInstance call and returned after that; the fresh SearchFragment that
     * onResume may push is not stored here.
     */
    private static SearchFragment instance = null;
    /**
     * Static, so a replacement instance starts in the previous instance's mode. It is read at run
     * time by performSearch to pick a branch, by displayAdsBoards to pick the target list, and by
     * the late geocoding callbacks to drop answers that arrive after the user left map mode.
     */
    public static Mode curMode = Mode.KEYWORDS;

    /**
     * Found in onResume and compared by reference in onClick. switchToLocationTab and
     * switchToTabsTab colour them without a null check, so onResume must have found them before
     * either runs.
     */
    LinearLayout btnKeywords;
    LinearLayout btnLocation;
    LinearLayout btnTags;

    /**
     * Used only as back-stack entry names. addInnerFragment stores every child under the fragment
     * tag "mapfragment", and removeInnerFragment pops by these names.
     */
    private static final String KEYWORDS_FRAGMENT_TAG = "search_list_fragment_keywords";
    private static final String TAGS_FRAGMENT_TAG = "search_list_fragment_Tab";
    private static final String MAP_LIST_FRAGMENT_TAG = "map_list_fragment_Tab";
    private static final String MAP_MAP_FRAGMENT_TAG = "map_map_fragment_Tab";

    /**
     * Static first-visible row of the current list, written in onPause and consumed by the display
     * methods. Example: leaving the keyword list at row 12 stores 12; the next keyword display
     * calls setSelection(12) once the adapter has more than 12 rows, then resets it to 0.
     */
    private static int lastListViewTopY = 0;
    /**
     * Set by addMapFragment to the map child it creates, then configured by
     * setActionsForMapFragment.
     */
    private SearchMapFragment curSearchMapFragment;

    /**
     * KEYWORDS shows the text-search list, LOCATION_MAP the map child, LOCATION_LIST the paged
     * board list in the same list view as keywords, and TAGS the category list and its results.
     */
    public static enum Mode {KEYWORDS, LOCATION_MAP, LOCATION_LIST, TAGS, TAGS_SELECTION}

    /**
     * Centre of the latest location search or map view. addMapFragment treats the pair (0, 0) as
     * "no centre yet" and opens the map at zeros.
     */
    private double lastFoundLat = .0;
    private double lastFoundLon = .0;
    /**
     * Pin position. Zero is read as "no pin": switchToLocationTab looks up the device location
     * when either value is 0, and reloadState needs both non-zero before it uses them.
     */
    private double lastPinLocationLat = .0;
    private double lastPinLocationLon = .0;
    /**
     * -1 means no zoom has been saved; addMapFragment passes the value on to the map only when it
     * differs from -1.
     */
    private float mapZoom = -1;
    /**
     * Models handed to each new SearchMapFragment. They are copied from the map by
     * saveLocalMapStatus, filled by BoardAdByLocationService after a list search, and reset to an
     * empty list when the location tab is tapped or a map search succeeds.
     */
    private List<LocationBasedModel> savedItemsFromMap;
    /**
     * Pager for the location board list. initLocationCachableList and the map finish action
     * replace it for every new search, and the scroll listener from setupPagination reads this
     * field at scroll time.
     */
    private CachcablePagableGetBoardsInLocationForSearch cachcablePagableGetBoardsInLocation = new CachcablePagableGetBoardsInLocationForSearch();

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.TYPE_SEARCH;
    }

    /**
     * Lazy, unsynchronised creation: the first call builds the instance, and later calls return
     * the same one.
     */
    public static SearchFragment getInstance() {
        if (instance == null) {
            instance = new SearchFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        ActionBarSetter.setNakedActionBarWithText(getActivity(), getResources().getString(R.string.search_fragment_txt_header));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If allChildrenDead() reports true, or the view lacks the search bar, a new
        // SearchFragment is pushed in place of this one. Execution then continues, so the wiring
        // below still runs against this instance's view.
        if (allChildrenDead() || getView() == null || getView().findViewById(R.id.search_fragment_search_bar) == null) {
            FragmentLoader.loadAndPushBackNoEffect(getActivity(), new SearchFragment());
        }

        btnKeywords = (LinearLayout) getView().findViewById(R.id.search_btn_keywords);
        btnLocation = (LinearLayout) getView().findViewById(R.id.search_btn_locations);
        btnTags = (LinearLayout) getView().findViewById(R.id.search_btn_tags);

        // Each button is null-checked before the listener is set, so a layout without one of them
        // still finishes onResume.
        if (btnKeywords != null) {
            btnKeywords.setOnClickListener(this);
        }
        if (btnLocation != null) {
            btnLocation.setOnClickListener(this);
        }
        if (btnTags != null) {
            btnTags.setOnClickListener(this);
        }

        // Stops any spin left from before the pause. reloadState below may start it again through
        // switchToLocationDisplayByMap.
        hideProgress();

        // Created on the UI thread and shared by both performSearch triggers below, so their
        // server callbacks post their UI work back to this thread.
        final Handler handler = new Handler();

        ImageButton displayByLocationListBtn = (ImageButton) getView().findViewById(R.id.display_by_location_list_btn);
        if (displayByLocationListBtn != null) {
            displayByLocationListBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping list while already in list mode does nothing. Otherwise the live map
                    // state is copied into the fields first, because
                    // switchToLocationDisplayByList(false) removes the map child and searches at
                    // the copied pin. The flag lets reloadState and onPause know list view was
                    // chosen.
                    if (curMode != Mode.LOCATION_LIST) {
                        saveLocalMapStatus();
                        SearchFragmentState.getInstance().setInMapModeListSelected(true);
                        switchToLocationDisplayByList(false);
                    }
                }
            });
        }

        if (getView() != null) {
            if (getView().findViewById(R.id.display_by_location_map_btn) != null) {
                getView().findViewById(R.id.display_by_location_map_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the flag makes onPause read the live map child and makes
                        // reloadState reopen the map.
                        if (curMode != Mode.LOCATION_MAP) {
                            SearchFragmentState.getInstance().setInMapModeListSelected(false);
                            switchToLocationDisplayByMap();
                        }
                    }
                });
            }
        }

        EditText searchBar = (EditText) getView().findViewById(R.id.search_fragment_search_bar);
        if (searchBar != null) {
            // Typing only filters the category list in the tag modes; in other modes the text just
            // waits for an IME search action or a tap on the progress icon.
            searchBar.addTextChangedListener(new AfterTextChangedWatcher(new TAction<Editable>() {
                @Override
                public void execute(Editable editable) {
                    if (curMode == Mode.TAGS || curMode == Mode.TAGS_SELECTION) {
                        ListView lv = (ListView) getView().findViewById(R.id.ad_board_list_tags_view);
                        // The adapter type is checked because the tag list has no TagSelectAdapter
                        // until reloadCategories answers.
                        if (lv.getAdapter() instanceof TagSelectAdapter) {
                            TagSelectAdapter tsa = (TagSelectAdapter) lv.getAdapter();
                            tsa.filter(editable.toString());
                        }
                    }
                }
            }));

            searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the search action is consumed; returning false for any other action
                    // leaves it to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        performSearch(handler, (EditText) v);
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        // The progress icon doubles as a search button. onClick disables it in the tags tab, where
        // performSearch has nothing to do.
        if (getView() != null && getView().findViewById(R.id.progress) != null) {
            getView().findViewById(R.id.progress).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performSearch(handler, (EditText) getView().findViewById(R.id.search_fragment_search_bar));
                }
            });
        }


        // Runs last so every listener above is in place before the saved tab is restored and its
        // lists are refilled.
        reloadState();

    }

    /**
     * Copies centre, pin, shown models and zoom from the child tagged "mapfragment" into the
     * fields. When no map child is found, the fields keep their current values.
     */
    private void saveLocalMapStatus() {
        Fragment mapFragment = getFragmentManager().findFragmentByTag("mapfragment");
        if (mapFragment != null && mapFragment instanceof SearchMapFragment) {
            lastPinLocationLat = ((SearchMapFragment) mapFragment).getLastPinLocationLat();
            lastPinLocationLon = ((SearchMapFragment) mapFragment).getLastPinLocationLon();
            lastFoundLat = ((SearchMapFragment) mapFragment).getLat();
            lastFoundLon = ((SearchMapFragment) mapFragment).getLon();
            savedItemsFromMap = ((SearchMapFragment) mapFragment).getAdsAndBoards();
            mapZoom = ((SearchMapFragment) mapFragment).getCurrentZoom();
        }
    }

    /**
     * Writes map state into SearchFragmentState. With isFromListMap true the fields are the
     * source, because in list mode the map child has been removed. With false the live map child
     * is read, and nothing is saved if it is absent.
     */
    private void saveMapStatusToExtra(boolean isFromListMap) {
        if (isFromListMap) {
            SearchFragmentState.getInstance().setLastLocationLat(lastFoundLat);
            SearchFragmentState.getInstance().setLastLocationLon(lastFoundLon);
            SearchFragmentState.getInstance().setPinLat(lastPinLocationLat);
            SearchFragmentState.getInstance().setPinLon(lastPinLocationLon);
            SearchFragmentState.getInstance().setMapZoom(mapZoom);
            SearchFragmentState.getInstance().setSavedItemsFromMap(savedItemsFromMap);
        } else {
            Fragment mapFragment = getFragmentManager().findFragmentByTag("mapfragment");
            if (mapFragment != null && mapFragment instanceof SearchMapFragment) {
                SearchFragmentState.getInstance().setLastLocationLat(((SearchMapFragment) mapFragment).getLat());
                SearchFragmentState.getInstance().setLastLocationLon(((SearchMapFragment) mapFragment).getLon());
                SearchFragmentState.getInstance().setPinLat(((SearchMapFragment) mapFragment).getLastPinLocationLat());
                SearchFragmentState.getInstance().setPinLon(((SearchMapFragment) mapFragment).getLastPinLocationLon());
                SearchFragmentState.getInstance().setMapZoom(((SearchMapFragment) mapFragment).getCurrentZoom());
                SearchFragmentState.getInstance().setSavedItemsFromMap(((SearchMapFragment) mapFragment).getAdsAndBoards());
            }
        }
        RLog.d("latlonSave", "+++   " + SearchFragmentState.getInstance().getLastLocationLat() +
                " , " + SearchFragmentState.getInstance().getLastLocationLon());

    }

    /**
     * Flipper child 1 holds the map placeholder. The spinner and the greyed, unclickable list
     * button and location tab stay until performSearch or a map finish callback re-enables them.
     */
    private void switchToLocationDisplayByMap() {
        ((ViewFlipper) getView().findViewById(R.id.search_view_switcher)).setDisplayedChild(1);
        addMapFragment();
        curMode = Mode.LOCATION_MAP;
        RLog.d("searcher", "start");
        showProgress();
        getView().findViewById(R.id.display_by_location_list_btn).setAlpha(.4f);
        getView().findViewById(R.id.display_by_location_list_btn).setClickable(false);
        getView().findViewById(R.id.search_btn_locations).setClickable(false);
    }

    /**
     * With isFromCache true only the display switches, which suits reloadState because the boards
     * are already loaded. With false the list is emptied, the pager state cleared, a paged fetch
     * started at the pin, and the map child removed.
     */
    private void switchToLocationDisplayByList(boolean isFromCache) {

        if (getView() != null) {
            NullVerifier.setImageResource(getView().findViewById(R.id.display_by_location_map_btn), R.drawable.btn_view_map_normal);
        }
        if (getView() != null) {
            NullVerifier.setImageResource(getView().findViewById(R.id.display_by_location_list_btn), R.drawable.btn_view_list_selected);
        }
        ViewFlipper vs = null;
        if (getView() != null) {
            vs = (ViewFlipper) getView().findViewById(R.id.search_view_switcher);
        }
        if (vs != null) {
            vs.setDisplayedChild(0);
        }
        curMode = Mode.LOCATION_LIST;
        if (!isFromCache) {

            // The pin, not the centre, is searched. Example: after a pin drop at (32.1, 34.8), the
            // board list is centred there, and initLocationCachableList also sets the centre
            // fields to it.
            double forcedLat = lastPinLocationLat;
            double forcedLon = lastPinLocationLon;
            ((ListView) getActivity().findViewById(R.id.ad_board_list_keyword_view)).setAdapter(null);
            CachcablePagableGetBoardsInLocationForSearch.clearAll();
            initLocationCachableList(forcedLat, forcedLon);
            showProgress();
            hideKeyboard();
            removeMapFragment();
        }
    }

    /**
     * Restores the tab saved in SearchFragmentState. Keywords refill from the found models.
     * Location reloads the map fields and then opens either the map or the cached board list. Tags
     * either show the last tag search or the plain category list. The search bar's hint and text
     * are put back last.
     */
    private void reloadState() {
        SearchFragmentState state = SearchFragmentState.getInstance();
        String text = state.getTextSearched();
        String hint = state.getHintSearched();

        // There is no default branch, so a search type outside these three leaves the tabs
        // unchanged before the bar is restored.
        switch (state.getSearchType()) {
            case SearchFragmentState.SEARCH_TYPE_KEYWORDS:
                switchToKeywordsTab();
                if (state.getFoundModels() != null && state.getFoundModels().size() > 0) {
                    displayAdsBoards(state.getFoundModels(), false);
                }
                break;
            case SearchFragmentState.SEARCH_TYPE_LOCATION:
                List<LocationBasedModel> foundLocations = state.getFoundModels();
                // Both branches restore the same six fields; they differ only in which display is
                // rebuilt from them.
                if (!state.isInMapModeListSelected()) {
                    this.lastPinLocationLat = state.getPinLat();
                    this.lastPinLocationLon = state.getPinLon();
                    this.lastFoundLat = state.getLastLocationLat();
                    this.lastFoundLon = state.getLastLocationLon();
                    this.savedItemsFromMap = state.getSavedItemsFromMap();
                    this.mapZoom = state.getMapZoom();
                    RLog.d("latlonSave", "***   " + lastFoundLat + " , " + lastFoundLon);
                    // true opens the map, and addMapFragment builds it from the fields just
                    // restored.
                    switchToLocationTab(true);
                } else {
                    this.lastPinLocationLat = state.getPinLat();
                    this.lastPinLocationLon = state.getPinLon();
                    this.lastFoundLat = state.getLastLocationLat();
                    this.lastFoundLon = state.getLastLocationLon();
                    this.savedItemsFromMap = state.getSavedItemsFromMap();
                    this.mapZoom = state.getMapZoom();
                    RLog.d("latlonSave", "!!!   " + lastFoundLat + " , " + lastFoundLon);
                    // switchToLocationTab(false) sets LOCATION_MAP and the tab colours without
                    // adding a map, and switchToLocationDisplayByList(true) then flips to the list
                    // and sets LOCATION_LIST without a new fetch.
                    switchToLocationTab(false);
                    switchToLocationDisplayByList(true);
                    ListView view = (ListView) getActivity().findViewById(R.id.ad_board_list_keyword_view);
                    // Boards are redisplayed only when pages are already loaded; otherwise the
                    // list stays as it was.
                    if (AbstractPageableCachedControllerForSearchApi.getLoadedBoards() != null &&
                            AbstractPageableCachedControllerForSearchApi.getLoadedBoards().size() > 0) {
                        // Needs both pin values non-zero. Example: a saved pin of (0, 34.8) falls
                        // back to the last centre.
                        if (state.getPinLat() != 0 && state.getPinLon() != 0) {
                            displayBoardsOnly(state.getPinLat(), state.getPinLon());
                        } else {
                            displayBoardsOnly(state.getLastLocationLat(), state.getLastLocationLon());
                        }
                    }
                }
                break;
            case SearchFragmentState.SEARCH_TYPE_TAGS:
                // The flag is set to true by the server callback in switchToTabTagDone.
                if (state.isInTagModeTagsFound()) {
                    // true keeps reloadCategories from replacing the list adapter, while
                    // categoryHashMap is still refilled when the categories arrive.
                    switchToTabsTab(true);
                    // Re-sends the saved tag search. Its empty display and the cached display
                    // below are both queued through Handlers on the same thread, so the cached
                    // models are shown after the empty list.
                    switchToTabTagDone(state.getSearchedTag());
                    if (state.getFoundModels() != null && state.getFoundModels().size() > 0) {
                        displayAdsBoards(state.getFoundModels(), false);
                    }
                } else {
                    switchToTabsTab(false);
                }
                break;
        }

        // The saved hint is skipped for the location tab, where switchToLocationTab has already
        // set it or started a lookup for it. Setting the text fires the watcher, which filters the
        // category list in tag mode.
        EditText searchText = (EditText) getView().findViewById(R.id.search_fragment_search_bar);
        if (hint != null && !hint.isEmpty()) {
            if (state.getSearchType() != SearchFragmentState.SEARCH_TYPE_LOCATION) {
                RLog.d("latlonSave", "SDFASDFSDF");
                searchText.setHint(hint);
            }
        }
        searchText.setText(text);




    }

    /**
     * Marks the search entry of the activity's menu as pressed while this screen is shown.
     */
    @Override
    protected void turnOnRelevantButton() {
        if (getActivity() != null) {
            ImageButton menuBtn = (ImageButton) getActivity().findViewById(R.id.menu_btn_search);
            menuBtn.setImageResource(R.drawable.btn_search_menu_pressed);
        }
    }

    @Override
    public View getRootView() {
        return getView().findViewById(R.id.fragment_search_main);
    }


    /**
     * Stores the first visible row of the list for the current mode, saves map state in both
     * location modes, and saves the search bar's hint and text for reloadState.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (curMode == Mode.LOCATION_LIST) {
            ListView lv = (ListView) getView().findViewById(R.id.ad_board_list_keyword_view);
            if (lv != null) {
                lastListViewTopY = lv.getFirstVisiblePosition();
            } else {
                lastListViewTopY = 0;
            }

            // In list mode the flag is normally true, set by the list button, so the fields are
            // used because the map child has been removed.
            this.saveMapStatusToExtra(SearchFragmentState.getInstance().isInMapModeListSelected());
        }

        // Map state is saved only while a map child is attached under "mapfragment"; the flag
        // decides whether the fields or the live map supply it.
        if (curMode == Mode.LOCATION_MAP) {
            Fragment mapFragment = getFragmentManager().findFragmentByTag("mapfragment");
            if (mapFragment != null && mapFragment instanceof SearchMapFragment) {
                this.saveMapStatusToExtra(SearchFragmentState.getInstance().isInMapModeListSelected());
                RLog.d("latlonSave", lastFoundLat + " , " + lastFoundLon);
            }
        }

        if (curMode == Mode.TAGS) {
            ListView lv = (ListView) getView().findViewById(R.id.ad_board_list_tags_view);
            if (lv != null) {
                lastListViewTopY = lv.getFirstVisiblePosition();
            } else {
                lastListViewTopY = 0;
            }
        }

        if (curMode == Mode.KEYWORDS) {
            ListView lv = (ListView) getView().findViewById(R.id.ad_board_list_keyword_view);
            if (lv != null) {
                lastListViewTopY = lv.getFirstVisiblePosition();
            } else {
                lastListViewTopY = 0;
            }
        }

        // Read back by reloadState, which restores the text in every tab and the hint outside the
        // location tab.
        if (getView() != null) {
            if (getView().findViewById(R.id.search_fragment_search_bar) != null) {
                EditText searchBar = (EditText) getView().findViewById(R.id.search_fragment_search_bar);
                SearchFragmentState.getInstance().setHintSearched(searchBar.getHint().toString());
                SearchFragmentState.getInstance().setTextSearched(searchBar.getText().toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each tab hides the no-results text and resets the saved row. Keywords and tags re-enable the
     * location controls that map mode greys out. Location wipes every map field so the map opens
     * fresh. Tags disables the progress search icon and lets setupTagsTabUi choose the next step
     * from the tag button's state.
     */
    @Override
    public void onClick(View view) {
        if (view == btnKeywords) {
            getView().findViewById(R.id.search_text_no_search_results).setVisibility(View.GONE);
            hideProgress();
            getView().findViewById(R.id.search_btn_locations).setClickable(true);
            getView().findViewById(R.id.display_by_location_list_btn).setAlpha(1f);
            getView().findViewById(R.id.display_by_location_list_btn).setClickable(true);
            lastListViewTopY = 0;
            if (getView() != null) {
                getView().findViewById(R.id.progress).setEnabled(true);
                getView().findViewById(R.id.search_icon_layout).setAlpha(1f);
            }
            switchToKeywordsTab();
        } else if (view == btnLocation) {
            getView().findViewById(R.id.search_text_no_search_results).setVisibility(View.GONE);
            lastListViewTopY = 0;
            // Zeros mean "unset": addMapFragment starts the map at (0, 0, 0, 0), and
            // switchToLocationTab looks up the device location for the hint.
            lastFoundLat = 0;
            lastFoundLon = 0;
            lastPinLocationLat = 0;
            lastPinLocationLon = 0;
            mapZoom = -1;
            savedItemsFromMap = new ArrayList<>();
            if (getView() != null) {
                getView().findViewById(R.id.progress).setEnabled(true);
                getView().findViewById(R.id.search_icon_layout).setAlpha(1f);
            }
            switchToLocationTab(true);
        } else if (view == btnTags) {
            getView().findViewById(R.id.search_text_no_search_results).setVisibility(View.GONE);
            hideProgress();
            getView().findViewById(R.id.search_btn_locations).setClickable(true);
            getView().findViewById(R.id.display_by_location_list_btn).setAlpha(1f);
            getView().findViewById(R.id.display_by_location_list_btn).setClickable(true);
            lastListViewTopY = 0;
            if (getView() != null) {
                // In the tags tab the search runs from the tag button, so the progress icon is
                // disabled and faded.
                getView().findViewById(R.id.progress).setEnabled(false);
                getView().findViewById(R.id.search_icon_layout).setAlpha(.3f);
            }
            setupTagsTabUi();
        }
    }

    /**
     * Hides the selected-tags text and makes the search bar usable and focusable again, undoing
     * what setClearTagsButton and the tag result callback did to it.
     */
    private void returnDefaultSettingsAfterTagsMess() {
        if (getView() != null) {
            NullVerifier.setGone(getView().findViewById(R.id.search_tag_text_list));
        }
        if (getView() != null) {
            LinearLayout searchBarLayout = (LinearLayout) getView().findViewById(R.id.search_bar_layout_main);
            if (searchBarLayout != null) {
                searchBarLayout.setEnabled(true);
                searchBarLayout.setAlpha(1);
                if (getView() != null) {
                    getView().findViewById(R.id.search_fragment_search_bar).setFocusableInTouchMode(true);
                    getView().findViewById(R.id.search_fragment_search_bar).setFocusable(true);
                }
            }
        }
    }

    /**
     * Acts on the view tag of search_btn_tags_text: "done" runs the search with the ticked
     * categories, "clear" resets the tag tab, and null just shows the category list. Example:
     * ticking a category sets "done", tapping the tab searches and sets "clear", and tapping again
     * returns to the list.
     */
    private void setupTagsTabUi() {
        if (getView() != null) {
            View searchBtn = getView().findViewById(R.id.search_btn_tags_text);
            if (searchBtn.getTag() != null && searchBtn.getTag().equals("done")) {
                FlurryManager.sendActionEvent("Search By Tags", null);
                hideKeyboard(searchBtn);
                ListView lv = (ListView) getView().findViewById(R.id.ad_board_list_tags_view);
                if (lv.getAdapter() instanceof TagSelectAdapter) {
                    TagSelectAdapter tsa = (TagSelectAdapter) lv.getAdapter();
                    List<String> tags = tsa.getSelectedTags();
                    // The selected names are saved before the request so reloadState can send the
                    // same search again.
                    SearchFragmentState.getInstance().setSearchedTag(tags);
                    switchToTabTagDone(tags);
                    // Cleared while the request is pending; the success callback sets it to true
                    // when results arrive.
                    SearchFragmentState.getInstance().setInTagModeTagsFound(false);
                }
            } else if (searchBtn.getTag() != null && searchBtn.getTag().equals("clear")) {
                returnDefaultSettingsAfterTagsMess();
                setNormalTagsButton();
                SearchFragmentState.getInstance().setInTagModeTagsFound(false);
                switchToTabsTab();
            } else {
                SearchFragmentState.getInstance().setInTagModeTagsFound(false);
                switchToTabsTab();
            }
        }
    }

    // Static, like curMode: a restored tag search in a new instance maps the saved names to ids
    // before reloadCategories has answered.
    private static HashMap<String, BoardCategory> categoryHashMap = new HashMap<>();

    /**
     * Shows the chosen names, clears the result list, turns names into category ids, and asks the
     * server for boards near the last device location. On success the results are saved and shown
     * and the search bar is locked; on failure only the spinner stops.
     */
    private void switchToTabTagDone(List<String> tags) {
        final Handler handler = new Handler();

        // List.toString gives the bracketed form, and the substring strips the brackets. Example:
        // [Cars, Pets] becomes "[Cars, Pets]" and then "Cars, Pets".
        String[] tagsStr = {tags.toString()};
        tagsStr[0] = tagsStr[0].substring(1, tagsStr[0].length() - 1);
        ((TextView) getView().findViewById(R.id.search_tag_text_list)).setText(tagsStr[0]);

        if (getView() != null) {
            NullVerifier.setVisible(getView().findViewById(R.id.search_tag_text_list));
        }

        displayAdsBoards(new ArrayList<LocationBasedModel>(), false);

        String searcgTagsStr = tagsStr[0].replaceAll(",", " ");
        searcgTagsStr.substring(1, searcgTagsStr.length() - 1);
        String categorySearchStr = "";
        // Names missing from categoryHashMap add nothing. Example: Cars with id 4 and Pets with id
        // 9 give "4,9".
        for (int i = 0; i < tags.size(); i++) {
            if (categoryHashMap != null && tags.get(i) != null && categoryHashMap.get(tags.get(i)) != null) {
                categorySearchStr += categoryHashMap.get(tags.get(i)).getId() + (i < tags.size() - 1 ? "," : "");
            }
        }
        // The search is centred on LocManager's last known coordinates, not on any map position.
        new SearchControllerApi().searchBoardsByCategories(categorySearchStr,
                LocManager.getInstance().getLastLat(), LocManager.getInstance().getLastLon(), new TAction<List<LocationBasedModel>>() {
                    @Override
                    public void execute(final List<LocationBasedModel> pParam) {
                        // State is stored before the UI work is posted, so a pause before the post
                        // runs still saves the results.
                        SearchFragmentState.getInstance().setInTagModeTagsFound(true);
                        SearchFragmentState.getInstance().setFoundModels(pParam);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();

                                displayAdsBoards(pParam, false);

                                if (getView() != null) {
                                    LinearLayout searchBarLayout = (LinearLayout) getView().findViewById(R.id.search_bar_layout_main);
                                    if (searchBarLayout != null) {
                                        // The bar is greyed, cleared and made unfocusable while
                                        // tag results are shown, because typing there would not
                                        // change the tag search.
                                        searchBarLayout.setEnabled(false);
                                        searchBarLayout.setAlpha(.5f);
                                        ((EditText) getView().findViewById(R.id.search_fragment_search_bar)).setText("");
                                        if (getView() != null) {
                                            getView().findViewById(R.id.search_fragment_search_bar).setFocusable(false);
                                        }
                                    }
                                }
                            }
                        });
                    }
                },
                new TAction() {
                    @Override
                    public void execute(Object error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                            }
                        });
                    }
                });
        // Runs right away, before the answer, so the next tap on the tag tab takes the "clear"
        // path.
        setClearTagsButton();
    }


    /**
     * Highlights the map toggle and builds a map child from the saved centre, pin and models, or
     * from zeros when no centre is known. It then adds the child, wires its callbacks and applies
     * any saved zoom.
     */
    private void addMapFragment() {

        ((ImageButton) getView().findViewById(R.id.display_by_location_map_btn)).setImageResource(R.drawable.btn_view_map_selected);
        ((ImageButton) getView().findViewById(R.id.display_by_location_list_btn)).setImageResource(R.drawable.btn_view_list_normal);

        // Both centre values must be 0 for the zero path; then the pin is also passed as zeros.
        if (lastFoundLat == 0 && lastFoundLon == 0) {
            curSearchMapFragment = new SearchMapFragment(0d, 0d, 0d, 0d, savedItemsFromMap);
            addInnerFragment(curSearchMapFragment, MAP_MAP_FRAGMENT_TAG);

            final Handler handler = new Handler();

            setActionsForMapFragment(curSearchMapFragment, handler);
        } else {
            curSearchMapFragment = new SearchMapFragment(lastFoundLat, lastFoundLon, lastPinLocationLat, lastPinLocationLon, savedItemsFromMap);
            addInnerFragment(curSearchMapFragment, MAP_MAP_FRAGMENT_TAG);
            final Handler handler = new Handler();
            setActionsForMapFragment(curSearchMapFragment, handler);

        }

        // Example: a saved zoom of 14.5 is handed to setInitZoom; the default -1 leaves the map's
        // own starting zoom.
        if (mapZoom != -1) {
            curSearchMapFragment.setInitZoom(mapZoom);
        }
    }


    /**
     * Pops the back-stack entry named MAP_MAP_FRAGMENT_TAG together with every entry above it;
     * nothing is popped if no entry has that name.
     */
    private void removeMapFragment() {
        removeInnerFragment(MAP_MAP_FRAGMENT_TAG);
    }

    private SearchListFragment addKeywordsListFragment() {
        SearchListFragment fragment = new SearchListFragment();
        addInnerFragment(fragment, KEYWORDS_FRAGMENT_TAG);
        return fragment;
    }

    private SearchListFragment addTagsFragment() {
        SearchListFragment fragment = new SearchListFragment();
        addInnerFragment(fragment, TAGS_FRAGMENT_TAG);
        return fragment;
    }

    private void removeSearchListFragment() {
    }

    /**
     * Adds the child into search_map_placeholder through the manager that hosts this fragment,
     * always under the fragment tag "mapfragment", and records the given tag as the back-stack
     * name. The commit runs asynchronously. The cast requires every child added here to implement
     * LocationSearchListener.
     */
    private void addInnerFragment(Fragment fragment, String tag) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        fm.beginTransaction();
        ft.add(R.id.search_map_placeholder, fragment, "mapfragment");
        ft.addToBackStack(tag);
        ft.commit();
        locationSearchListener = ((LocationSearchListener) fragment);
    }

    /**
     * popBackStack is asynchronous too, so the child may still be attached immediately after this
     * returns.
     */
    private void removeInnerFragment(String tag) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            fm.beginTransaction();
            fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (ft != null) {
                ft.commit();
            }
        }
    }

    /**
     * Only request code 123 with RESULT_OK reacts, by showing a toast; any other result is left to
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 123:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), "aaaa", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


    /**
     * The most recent child added by addInnerFragment. Map-mode search hands it the geocoded
     * coordinates.
     */
    private LocationSearchListener locationSearchListener = null;

    /**
     * Clears the list, hides the map buttons, sets the keyword hint and tab colours, flips to the
     * list, removes the map child and unlocks the search bar. An exception at any step skips the
     * remaining steps without any report.
     */
    public void switchToKeywordsTab() {
        try {
            SearchFragmentState.getInstance().setSearchType(SearchFragmentState.SEARCH_TYPE_KEYWORDS);
            ViewFlipper vs = (ViewFlipper) getView().findViewById(R.id.search_view_switcher);
            // The empty adapter is posted, and the posted code reads curMode only when it runs; by
            // then curMode is KEYWORDS, so the keyword list is the one cleared.
            displayAdsBoards(new ArrayList<LocationBasedModel>(), false);
            getView().findViewById(R.id.search_text_no_search_results).setVisibility(View.GONE);
            getView().findViewById(R.id.search_map_buttons_layout).setVisibility(View.GONE);
            // Called before the colour lines below, so the white background set there overrides
            // the turquoise this call gives the tag tab.
            setNormalTagsButton();


            EditText searchText = ((EditText) getView().findViewById(R.id.search_fragment_search_bar));
            searchText.setHint(getResources().getString(R.string.search_fragment_hint_search_for_keywords));
            searchText.setText("");

            Resources r = getView().getResources();
            curMode = Mode.KEYWORDS;
            btnKeywords.setBackgroundColor(r.getColor(R.color.nice_turkiz));
            btnLocation.setBackgroundColor(r.getColor(R.color.nice_white));
            btnTags.setBackgroundColor(r.getColor(R.color.nice_white));

            ((ImageView) getView().findViewById(R.id.search_btn_keywords_icon)).setImageResource(R.drawable.tab_search_keywords_selected);
            ((ImageView) getView().findViewById(R.id.search_btn_locations_icon)).setImageResource(R.drawable.tab_search_location_normal);
            ((ImageView) getView().findViewById(R.id.search_btn_tags_icon)).setImageResource(R.drawable.tab_search_catagory_normal);

            ((TextView) getView().findViewById(R.id.search_btn_keywords_text)).setTextColor(r.getColor(R.color.nice_white));
            ((TextView) getView().findViewById(R.id.search_btn_locations_text)).setTextColor(r.getColor(R.color.nice_turkiz));
            ((TextView) getView().findViewById(R.id.search_btn_tags_text)).setTextColor(r.getColor(R.color.nice_turkiz));

            // Child 0 of the flipper holds the result list.
            vs.setDisplayedChild(0);
            removeMapFragment();
            returnDefaultSettingsAfterTagsMess();
            // Saved right away so a pause before any search restores an empty keyword bar with its
            // hint.
            SearchFragmentState.getInstance().setHintSearched(searchText.getHint().toString());
            SearchFragmentState.getInstance().setTextSearched(searchText.getText().toString());


        } catch (Exception e) {

        }
    }

    /**
     * Marks the location search type, shows the map/list toggles and colours the tab. Without a
     * pin it looks up the device location and puts its address into the hint. The saved hint and
     * text are emptied, and jumpToMap decides whether the map child is opened.
     */
    public void switchToLocationTab(boolean jumpToMap) {
        SearchFragmentState.getInstance().setSearchType(SearchFragmentState.SEARCH_TYPE_LOCATION);

        getView().findViewById(R.id.search_text_no_search_results).setVisibility(View.GONE);
        final Handler handler = new Handler();
        getView().findViewById(R.id.search_map_buttons_layout).setVisibility(View.VISIBLE);
        setNormalTagsButton();

        final EditText searchBar = ((EditText) getView().findViewById(R.id.search_fragment_search_bar));
        RLog.d("latlonSave","~~~   " + lastPinLocationLat + " , " + lastPinLocationLon);
        // Either coordinate at 0 counts as "no pin". Example: (32.1, 0) still triggers the
        // device-location lookup.
        if (lastPinLocationLon==0 || lastPinLocationLat==0) {
            searchBar.setHint("");
            new LocationGetter().get(getActivity(), new LocationGetter.LocationAction() {
                @Override
                public void execute(final double lat, final double lon) {
                    if (getView() != null) {
                        new GeocodingService().getAddressString(lat, lon, true, new TAction<String>() {
                            @Override
                            public void execute(final String pParam) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The mode is checked when the address arrives, so a late
                                        // answer cannot overwrite the hint of another tab.
                                        if (curMode == Mode.LOCATION_MAP && searchBar != null) {
                                            searchBar.setHint(pParam);
                                        }
                                    }
                                });
                            }
                        }, new Action() {
                            @Override
                            public void execute() {
                            }
                        });
                    }
                }
            });
        }
        searchBar.setText("");

        Resources r = getView().getResources();
        curMode = Mode.LOCATION_MAP;
        btnKeywords.setBackgroundColor(r.getColor(R.color.nice_white));
        btnLocation.setBackgroundColor(r.getColor(R.color.nice_turkiz));
        btnTags.setBackgroundColor(r.getColor(R.color.nice_white));

        ((ImageView) getView().findViewById(R.id.search_btn_keywords_icon)).setImageResource(R.drawable.tab_search_keywords_normal);
        ((ImageView) getView().findViewById(R.id.search_btn_locations_icon)).setImageResource(R.drawable.tab_search_location_selected);
        ((ImageView) getView().findViewById(R.id.search_btn_tags_icon)).setImageResource(R.drawable.tab_search_catagory_normal);

        ((TextView) getView().findViewById(R.id.search_btn_keywords_text)).setTextColor(r.getColor(R.color.nice_turkiz));
        ((TextView) getView().findViewById(R.id.search_btn_locations_text)).setTextColor(r.getColor(R.color.nice_white));
        ((TextView) getView().findViewById(R.id.search_btn_tags_text)).setTextColor(r.getColor(R.color.nice_turkiz));

        returnDefaultSettingsAfterTagsMess();
        // Empty strings keep reloadState from showing stale keyword text; the location hint is
        // rebuilt from the geocoder instead.
        SearchFragmentState.getInstance().setHintSearched("");
        SearchFragmentState.getInstance().setTextSearched("");
        if (jumpToMap) {
            switchToLocationDisplayByMap();
        }
    }

    /**
     * Loads the category list, as the plain tag tab needs it.
     */
    public void switchToTabsTab() {
        switchToTabsTab(false);
    }

    /**
     * Sets the tags search type, the category hint and flipper child 2, then fetches categories.
     * The tag tab's own background comes from setNormalTagsButton, which is why only the other two
     * are painted white here.
     */
    public void switchToTabsTab(boolean preventTagListLoad) {
        SearchFragmentState.getInstance().setSearchType(SearchFragmentState.SEARCH_TYPE_TAGS);
        ViewFlipper vs = (ViewFlipper) getView().findViewById(R.id.search_view_switcher);
        getView().findViewById(R.id.search_text_no_search_results).setVisibility(View.GONE);
        getView().findViewById(R.id.search_map_buttons_layout).setVisibility(View.GONE);
        setNormalTagsButton();

        EditText searchText = ((EditText) getView().findViewById(R.id.search_fragment_search_bar));
        searchText.setHint(getResources().getString(R.string.dialog_select_tag_hint_search_category));
        searchText.setText("");

        Resources r = getView().getResources();
        curMode = Mode.TAGS;
        btnKeywords.setBackgroundColor(r.getColor(R.color.nice_white));
        btnLocation.setBackgroundColor(r.getColor(R.color.nice_white));

        ((ImageView) getView().findViewById(R.id.search_btn_keywords_icon)).setImageResource(R.drawable.tab_search_keywords_normal);
        ((ImageView) getView().findViewById(R.id.search_btn_locations_icon)).setImageResource(R.drawable.tab_search_location_normal);

        ((TextView) getView().findViewById(R.id.search_btn_keywords_text)).setTextColor(r.getColor(R.color.nice_turkiz));
        ((TextView) getView().findViewById(R.id.search_btn_locations_text)).setTextColor(r.getColor(R.color.nice_turkiz));
        ((TextView) getView().findViewById(R.id.search_btn_tags_text)).setTextColor(r.getColor(R.color.nice_white));

        vs.setDisplayedChild(2);
        // The categories come in the background; reloadCategories also drops the map fragment.
        reloadCategories(new Handler(), (ListView) getView().findViewById(R.id.ad_board_list_tags_view), preventTagListLoad);
        // Saved after the text was cleared, so a restore shows the category hint with an empty
        // bar.
        SearchFragmentState.getInstance().setHintSearched(searchText.getHint().toString());
        SearchFragmentState.getInstance().setTextSearched(searchText.getText().toString());
    }

    /**
     * Fetches categories in the background and, on the handler's thread, maps each name to its
     * category; a repeated name keeps the last one. Unless preventTagListLoad is set, it fills the
     * list with a TagSelectAdapter. Errors are ignored, so the list keeps its previous adapter.
     */
    private void reloadCategories(final Handler handler, final ListView lv, final boolean preventTagListLoad) {
        new BoardControllerApi().getCategories(
                new TAction<List<BoardCategory>>() {
                    @Override
                    public void execute(final List<BoardCategory> categories) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<String> tags = new ArrayList<String>();
                                for (BoardCategory bc : categories) {
                                    tags.add(bc.getName());
                                    categoryHashMap.put(bc.getName(), bc);
                                }
                                if (!preventTagListLoad) {
                                    if (lv != null && getView() != null) {
                                        lv.setAdapter(new TagSelectAdapter(getView().getContext(), tags, new TAction<Boolean>() {
                                            @Override
                                            public void execute(Boolean checkboxSelectedAfter) {
                                                // The adapter's Boolean picks the tab state: true
                                                // shows "done" so the next tab tap runs the search,
                                                // and false returns to the plain state.
                                                if (checkboxSelectedAfter) {
                                                    setDoneTagsButton();
                                                } else {
                                                    setNormalTagsButton();
                                                }
                                            }
                                        }));
                                    }
                                }
                                removeMapFragment();
                            }
                        });
                    }
                }, new TAction() {
                    @Override
                    public void execute(Object f) {

                    }
                }
        );
    }


    /**
     * A null view tag is what setupTagsTabUi reads as "show the category list".
     */
    private void setNormalTagsButton() {
        ((TextView) getView().findViewById(R.id.search_btn_tags_text)).setText(getResources().getString(R.string.search_fragment_txt_tags));
        ((ImageView) getView().findViewById(R.id.search_btn_tags_icon)).setImageResource(R.drawable.tab_search_catagory_selected);
        ((LinearLayout) getView().findViewById(R.id.search_btn_tags)).setBackgroundColor(getView().getResources().getColor(R.color.nice_turkiz));
        ((TextView) getView().findViewById(R.id.search_btn_tags_text)).setTag(null);
    }

    /**
     * The "done" tag makes the next tab tap run the tag search.
     */
    private void setDoneTagsButton() {
        ((TextView) getView().findViewById(R.id.search_btn_tags_text)).setText(getResources().getString(R.string.search_fragment_txt_done));
        ((ImageView) getView().findViewById(R.id.search_btn_tags_icon)).setImageResource(R.drawable.tab_search_tags_done_normal);
        ((LinearLayout) getView().findViewById(R.id.search_btn_tags)).setBackgroundColor(getView().getResources().getColor(R.color.nice_green));
        ((TextView) getView().findViewById(R.id.search_btn_tags_text)).setTag("done");
    }

    /**
     * The "clear" tag makes the next tab tap reset the tag tab. Location controls and the search
     * bar are locked until another tab or the reset path unlocks them.
     */
    private void setClearTagsButton() {
        ((TextView) getView().findViewById(R.id.search_btn_tags_text)).setText(getResources().getString(R.string.search_fragment_txt_clear));
        ((ImageView) getView().findViewById(R.id.search_btn_tags_icon)).setImageResource(R.drawable.tab_search_tags_clear_normal);
        ((LinearLayout) getView().findViewById(R.id.search_btn_tags)).setBackgroundColor(getView().getResources().getColor(R.color.nice_green));
        ((TextView) getView().findViewById(R.id.search_btn_tags_text)).setTag("clear");
        getView().findViewById(R.id.display_by_location_list_btn).setAlpha(.4f);
        getView().findViewById(R.id.display_by_location_list_btn).setClickable(false);
        getView().findViewById(R.id.search_btn_locations).setClickable(false);

        LinearLayout searchBarLayout = (LinearLayout) getView().findViewById(R.id.search_bar_layout_main);
        if (searchBarLayout != null) {
            searchBarLayout.setEnabled(false);
            searchBarLayout.setAlpha(.5f);
        }
    }

    /**
     * Passes null coordinates, which reach the adapters and any AdsInBoardListFragment opened from
     * these rows.
     */
    public void displayAdsBoards(List<LocationBasedModel> locationBasedModels, boolean displayInBoardzMode) {
        displayAdsBoards(null, null, locationBasedModels, displayInBoardzMode);
    }

    /**
     * Builds the board list over AbstractPageableCachedControllerForSearchApi.getLoadedBoards()
     * and sets it synchronously, unlike displayAdsBoards. Board taps open the board's ads, plus
     * taps open ad creation with the board preselected, and the saved row is restored in list
     * mode.
     */
    public void displayBoardsOnly(final Double lat, final Double lon) {
        if (getView() != null) {
            ListView lv = ((ListView) getView().findViewById(R.id.ad_board_list_keyword_view));
            if (lv != null) {
                NewBoardItemAdapter aboard = new NewBoardItemAdapter(MelnozaApplication.getContext(), lat, lon,
                        AbstractPageableCachedControllerForSearchApi.getLoadedBoards(),
                        new TAction<Board>() {    // tap to board view / enter board
                            @Override
                            public void execute(Board board) {
                                FragmentLoader.setLastFragmentBeforeLoadingBoardDetails(BaseAppFragment.FragmentType.TYPE_SEARCH);
                                FragmentLoader.loadAndPushBack(getActivity(), new AdsInBoardListFragment(board, lat, lon));
                            }
                        },
                        new TAction<Board>() {  // tap to the plus icon / post ad
                            @Override
                            public void execute(Board board) {
                                FragmentLoader.setLastFragmentBeforeLoadingBoardDetails(BaseAppFragment.FragmentType.TYPE_SEARCH);
                                RuntimeStatusManager.setSelectedBoard(board);
                                FragmentLoader.loadAndPushBack(getActivity(), new CreateOrEditAdFragment());
                            }
                        });
                final Handler handler = new Handler();
                // The scroll listener is attached before the adapter, so pages can be requested
                // once rows appear.
                setupPagination(handler, lv, aboard);

                if (lv != null) {
                    if (aboard != null) {
                        lv.setAdapter(aboard);
                        if (curMode == Mode.LOCATION_LIST) {
                            // Example: with a saved row of 25, a 20-row adapter skips the jump and
                            // keeps 25 for a later call, while a 40-row adapter jumps to 25 and
                            // resets the value to 0.
                            if (lv.getAdapter().getCount() > lastListViewTopY) {
                                lv.setSelection(lastListViewTopY);
                                lastListViewTopY = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so callers must be on a looper thread.
     * Posting defers the work until the current UI task ends, so state set after the call, such as
     * curMode, is already in place when the list is picked.
     */
    public void displayAdsBoards(final Double lat, final Double lon, final List<LocationBasedModel> locationBasedModels,
                                 final boolean displayInBoardzMode) {

        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    NewBoardItemAdapter boardItemAdapter;
                    BaseAdapter adapter = null;

                    // Splits the models into boards and ads, each kept in its original order, and
                    // builds one adapter per type. Both adapters are built under the same view
                    // check, and AlternatingAdapter then merges them into one list.
                    if (!displayInBoardzMode) {

                        List<Board> boards = new ArrayList<>();
                        List<Ad> ads = new ArrayList<>();

                        boardItemAdapter = null;
                        AdItemAdapter adItemAdapter = null;
                        for (LocationBasedModel lbm : locationBasedModels) {
                            if (lbm instanceof Board) {
                                boards.add((Board) lbm);
                            }
                        }
                        for (LocationBasedModel lbm : locationBasedModels) {
                            if (lbm instanceof Ad) {
                                ads.add((Ad) lbm);
                            }
                        }

                        // board item adapter
                        if (getView() != null) {
                            boardItemAdapter = new NewBoardItemAdapter(getView().getContext(), lat, lon, boards,
                                    new TAction<Board>() {    // tap to board view / enter board
                                        @Override
                                        public void execute(Board board) {
                                            FragmentLoader.setLastFragmentBeforeLoadingBoardDetails(BaseAppFragment.FragmentType.TYPE_SEARCH);
                                            FragmentLoader.loadAndPushBack(getActivity(), new AdsInBoardListFragment(board, lat, lon));
                                        }
                                    },
                                    new TAction<Board>() {  // tap to the plus icon / post ad
                                        @Override
                                        public void execute(Board board) {
                                            FragmentLoader.setLastFragmentBeforeLoadingBoardDetails(BaseAppFragment.FragmentType.TYPE_SEARCH);
                                            RuntimeStatusManager.setSelectedBoard(board);
                                            FragmentLoader.loadAndPushBack(getActivity(), new CreateOrEditAdFragment());
                                        }
                                    });
                        }
                        // ad item adapter
                        if (getView() != null) {
                            adItemAdapter = new AdItemAdapter(getView().getContext(), ads, new TAction<Ad>() {
                                @Override
                                public void execute(Ad ad) {
                                    FragmentLoader.loadAndPushBack(getActivity(), new AdDetailsFragment(ad));
                                }
                            });
                        }

                        // combine boards and ads into one list
                        if (boardItemAdapter != null && adItemAdapter != null) {
                            adapter = new AlternatingAdapter(boardItemAdapter, adItemAdapter);
                        }
                    } else {
                        // In boardz mode only boards are listed; any ads in the input are dropped.
                        List<Board> boards = new ArrayList<>();
                        for (LocationBasedModel lbm : locationBasedModels) {
                            if (lbm instanceof Board) {
                                boards.add((Board) lbm);
                            }
                        }
                        if (getView() != null) {
                            adapter = new NewBoardItemAdapter(getView().getContext(), lat, lon, boards,
                                    new TAction<Board>() {    // tap to board view / enter board
                                        @Override
                                        public void execute(Board board) {
                                            FragmentLoader.setLastFragmentBeforeLoadingBoardDetails(BaseAppFragment.FragmentType.TYPE_SEARCH);
                                            FragmentLoader.loadAndPushBack(getActivity(), new AdsInBoardListFragment(board, lat, lon));
                                        }
                                    },
                                    new TAction<Board>() {  // tap to the plus icon / post ad
                                        @Override
                                        public void execute(Board board) {
                                            FragmentLoader.setLastFragmentBeforeLoadingBoardDetails(BaseAppFragment.FragmentType.TYPE_SEARCH);
                                            RuntimeStatusManager.setSelectedBoard(board);
                                            FragmentLoader.loadAndPushBack(getActivity(), new CreateOrEditAdFragment());
                                        }
                                    });
                        }
                    }


                    // finalize adapter - set it to listview
                    if (getActivity() != null) {
                        final BaseAdapter finalAdapter = adapter;
                        ListView lv;
                        // Keyword and location-list results share one list view; every other mode,
                        // the map mode included, fills the tags list. Only the location list gets
                        // paging.
                        if (curMode == Mode.KEYWORDS || curMode == Mode.LOCATION_LIST) {
                            lv = (ListView) getActivity().findViewById(R.id.ad_board_list_keyword_view);
                            if (curMode == Mode.LOCATION_LIST) {
                                setupPagination(new Handler(), lv, finalAdapter);
                            }
                        } else {
                            lv = (ListView) getActivity().findViewById(R.id.ad_board_list_tags_view);
                        }

                        if (lv != null) {
                            if (finalAdapter != null) {
                                lv.setAdapter(finalAdapter);
                                if (curMode == Mode.LOCATION_LIST) {
                                    if (lv.getAdapter().getCount() > lastListViewTopY) {
                                        lv.setSelection(lastListViewTopY);
                                        lastListViewTopY = 0;
                                    }
                                }

                                // In tags mode the saved row is not reset, so every later tags
                                // display jumps to the same row.
                                if (curMode == Mode.TAGS) {
                                    if (lv.getAdapter().getCount() > lastListViewTopY) {
                                        lv.setSelection(lastListViewTopY);
                                    }
                                }

                                if (curMode == Mode.KEYWORDS) {
                                    if (lv.getAdapter().getCount() > lastListViewTopY) {
                                        lv.setSelection(lastListViewTopY);
                                        lastListViewTopY = 0;
                                    }
                                }

                                finalAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Spins the progress view around its centre, one turn per second, until hideProgress clears
     * the animation; the view itself stays visible.
     */
    public void showProgress() {
        getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        Animation rotation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setRepeatMode(Animation.RESTART);
        rotation.setFillAfter(false);
        rotation.setInterpolator(new LinearInterpolator());
        getView().findViewById(R.id.progress).startAnimation(rotation);
    }

    public void hideProgress() {
        if (getView() != null) {
            View progress = getView().findViewById(R.id.progress);
            if (progress != null) {
                progress.clearAnimation();
            }
        }
    }

    /**
     * Uses the search bar's window token, so it needs the view and the activity to be present.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText) getView().findViewById(R.id.search_fragment_search_bar)).getWindowToken(), 0);
    }

    /**
     * Saves the bar's text and hint first, then runs the search for the current mode. Keywords
     * search text near the last device location. The location list geocodes the address and pages
     * boards around it. The location map geocodes and moves the map child. The tags mode does
     * nothing.
     */
    private void performSearch(final Handler handler, final EditText searchBar) {
        SearchFragmentState.getInstance().setHintSearched(searchBar.getHint().toString());
        SearchFragmentState.getInstance().setTextSearched(searchBar.getText().toString());
        getView().findViewById(R.id.search_text_no_search_results).setVisibility(View.GONE);
        if (curMode == Mode.KEYWORDS) {
            FlurryManager.sendActionEvent("Search By Keywords", null);
            showProgress();
            hideKeyboard();
            new SearchControllerApi().searchBoardsAdsWithText(false,
                    searchBar.getText().toString(), LocManager.getInstance().getLastLat(),
                    LocManager.getInstance().getLastLon(), new TAction<List<LocationBasedModel>>() {
                        @Override
                        public void execute(final List<LocationBasedModel> pParam) {
                            // Results are saved even when the view is gone, so a later reloadState
                            // can show them.
                            SearchFragmentState.getInstance().setFoundModels(pParam);
                            if (getView() != null) {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getView() == null) {
                                            return;
                                        }
                                        // An empty answer shows the no-results text; the empty
                                        // list is still displayed, which clears older rows.
                                        if (pParam.size() == 0) {
                                            getView().findViewById(R.id.search_text_no_search_results).setVisibility(View.VISIBLE);
                                        }
                                        getView().findViewById(R.id.progress).clearAnimation();
                                        displayAdsBoards(pParam, false);
                                    }
                                });
                            }
                        }
                    }, new TAction() {
                        @Override
                        public void execute(Object errorMessage) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                        }
                    });
        } else if (curMode == Mode.LOCATION_LIST) {
            FlurryManager.sendActionEvent("Search By Location", null);
            showProgress();
            hideKeyboard();
            CachcablePagableGetBoardsInLocationForSearch.clearAll();
            String address = searchBar.getText().toString();
            // An empty bar falls back to the hint. Example: after a pin drop the hint holds the
            // pin's address, so pressing search with no text searches that address.
            if (address.isEmpty()) {
                address = searchBar.getHint().toString();
            }
            new GeocodingService().getFullLocationAndCoordsFromAddress(address,
                    new TAction<LatLngAddress>() {
                        @Override
                        public void execute(final LatLngAddress param) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getView() == null) {
                                        return;
                                    }
                                    // The bar gets the geocoder's full address, and the centre and
                                    // pin both move to the found point before paging starts there.
                                    searchBar.setText(param.getAddress());
                                    lastFoundLat = param.getLat();
                                    lastFoundLon = param.getLon();
                                    lastPinLocationLat = param.getLat();
                                    lastPinLocationLon = param.getLon();
                                    initLocationCachableList(param.getLat(), param.getLon());
                                    // A second query for boards and ads around the same point,
                                    // with the same 30.0 the pager gets, fills savedItemsFromMap
                                    // so a later switch to the map can show them.
                                    new BoardAdByLocationService().getBoardsAndAdsByLocation(getView().getContext(),
                                            param.getLat(), param.getLon(),
                                            30.0, true, true, new TAction<List<LocationBasedModel>>() {
                                                @Override
                                                public void execute(List<LocationBasedModel> pParam) {
                                                    savedItemsFromMap = pParam;
                                                }
                                            });
                                }
                            });
                        }
                    },
                    new TAction() {
                        @Override
                        public void execute(Object pParam) {
                            // failed
                        }
                    });
        } else if (curMode == Mode.LOCATION_MAP) {
            FlurryManager.sendActionEvent("Search By Location", null);
            showProgress();
            hideKeyboard();
            // The list toggle and location tab stay locked until the geocoder answers or the bar
            // turns out to be empty.
            getView().findViewById(R.id.display_by_location_list_btn).setAlpha(.4f);
            getView().findViewById(R.id.display_by_location_list_btn).setClickable(false);
            getView().findViewById(R.id.search_btn_locations).setClickable(false);
            CachcablePagableGetBoardsInLocationForSearch.clearAll();

            // Unlike the list branch, an empty bar does not fall back to the hint here; the
            // controls are just unlocked through a posted task.
            if (searchBar == null || searchBar.getText() == null || searchBar.getText().toString().isEmpty()) {
                final Handler handler2 = new Handler();
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        getView().findViewById(R.id.display_by_location_list_btn).setAlpha(1);
                        getView().findViewById(R.id.display_by_location_list_btn).setClickable(true);
                        getView().findViewById(R.id.search_btn_locations).setClickable(true);
                    }
                });
            } else {
                final Handler handler1 = new Handler();
                String address = searchBar.getText().toString();
                if (address.isEmpty()) {
                    address = searchBar.getHint().toString();
                }

                new GeocodingService().getFullLocationAndCoordsFromAddress(address,
                        new TAction<LatLngAddress>() {
                            @Override
                            public void execute(final LatLngAddress param) {
                                // The unlock is posted to the UI thread, while the fields below
                                // are set directly in the callback and the bar text and map move
                                // go through runOnUiThread.
                                handler1.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getView() == null) {
                                            return;
                                        }
                                        hideProgress();
                                        getView().findViewById(R.id.display_by_location_list_btn).setAlpha(1);
                                        getView().findViewById(R.id.display_by_location_list_btn).setClickable(true);
                                        getView().findViewById(R.id.search_btn_locations).setClickable(true);
                                    }
                                });
                                lastFoundLat = param.getLat();
                                lastFoundLon = param.getLon();
                                lastPinLocationLat = param.getLat();
                                lastPinLocationLon = param.getLon();
                                // A new search drops the models saved for the earlier map
                                // position.
                                savedItemsFromMap = new ArrayList<>();
                                RLog.d("latlonSave", "$$$   " + lastFoundLat + " , " + lastFoundLon);
                                if (getActivity() != null) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            searchBar.setText(param.getAddress());
                                            // In map mode this listener is the map child, which
                                            // receives the found coordinates.
                                            if (locationSearchListener != null) {
                                                locationSearchListener.execute(param.getLat(), param.getLon());
                                            }
                                        }
                                    });
                                }

                            }
                        },
                        new TAction() {
                            @Override
                            public void execute(Object pParam) {
                                handler1.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getView() == null) {
                                            return;
                                        }
                                        hideProgress();
                                        getView().findViewById(R.id.display_by_location_list_btn).setAlpha(1);
                                        getView().findViewById(R.id.display_by_location_list_btn).setClickable(true);
                                        getView().findViewById(R.id.search_btn_locations).setClickable(true);
                                    }
                                });
                            }
                        });
            }
        } else if (curMode == Mode.TAGS) {

        }
    }


    /**
     * Moves centre and pin to the given point, replaces the pager and requests the first page.
     * Each answer is saved as found models; on the UI thread it shows the no-results text when
     * empty, or stops the spinner and displays the loaded boards. Errors are ignored.
     */
    private void initLocationCachableList(double lat, double lon) {
        final Handler handler = new Handler();
        this.lastFoundLat = lat;
        this.lastFoundLon = lon;
        this.lastPinLocationLat = lat;
        this.lastPinLocationLon = lon;
        cachcablePagableGetBoardsInLocation = new CachcablePagableGetBoardsInLocationForSearch();
        cachcablePagableGetBoardsInLocation.getBoardsInLocationWithPaging(lat, lon, 30.0, true,
                new TActionListReloader<List<Board>>() {
                    @Override
                    public void execute(final List<Board> boards, boolean reload) {
                        ArrayList<LocationBasedModel> lbms = new ArrayList<LocationBasedModel>();
                        for (Board b : boards) {
                            lbms.add(b);
                        }
                        SearchFragmentState.getInstance().setFoundModels(lbms);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (getView() != null) {
                                    if (boards.size() == 0) {
                                        getView().findViewById(R.id.search_text_no_search_results).setVisibility(View.VISIBLE);
                                    } else {
                                        getView().findViewById(R.id.progress).clearAnimation();
                                        displayBoardsOnly(lat, lon);
                                    }
                                }
                            }
                        });
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String error) {

                    }
                }
        );
    }

    /**
     * A ListView keeps a single scroll listener, so each call replaces the previous one. After a
     * page arrives only notifyDataSetChanged is called on the given adapter; the page list itself
     * is not handed to it.
     */
    private void setupPagination(final Handler handler, ListView lv, final BaseAdapter aboard) {
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The next page is requested once the last visible row reaches count - 5, even when
                // a fling jumps past it. For example, with 20 rows loaded, it fires when row index 15
                // or a later one is the last on screen. isLoadingNextPage stops a second request while
                // one is in flight. The pager and the centre coordinates are read from the fields at
                // scroll time, so a pager replaced by a new search is the one that gets paged.
                if (!SearchFragment.this.cachcablePagableGetBoardsInLocation.isLoadingNextPage() && view.getCount() != 0 && view.getLastVisiblePosition() >= view.getCount() - 5) {
                    cachcablePagableGetBoardsInLocation.getBoardsInLocationWithPaging(lastFoundLat, lastFoundLon, 30.0, true
                            , new TActionListReloader<List<Board>>() {
                                @Override
                                public void execute(List<Board> param, boolean reload) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            aboard.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }, new TAction() {
                                @Override
                                public void execute(Object pParam) {

                                }
                            });
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Null-safe variant that hides the keyboard for any view's window. HIDE_NOT_ALWAYS leaves a
     * keyboard shown with SHOW_FORCED on screen.
     */
    protected void hideKeyboard(View view) {
        if (getView() != null && getView().getContext() != null) {
            InputMethodManager in = (InputMethodManager) getView().getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Gives the map child three callbacks. Finish starts a new paged board query and unlocks the
     * location controls on success or failure. Address change records the pin and puts its address
     * into the hint. Start progress shows the spinner and hides the keyboard.
     */
    public void setActionsForMapFragment(SearchMapFragment mapFragment, final Handler handler) {
        final Action searchFromList = new Action() {
            @Override
            public void execute() {
                // The new pager goes into the field, so later scrolling pages this search. The
                // query is centred on this fragment's lat and lon.
                SearchFragment.this.cachcablePagableGetBoardsInLocation = new CachcablePagableGetBoardsInLocationForSearch();
                cachcablePagableGetBoardsInLocation.getBoardsInLocationWithPaging(SearchFragment.this.lat, SearchFragment.this.lon, 30.0, true,
                        new TActionListReloader<List<Board>>() {
                            @Override
                            public void execute(final List<Board> boards, boolean reload) {
                                ArrayList<LocationBasedModel> lbms = new ArrayList<LocationBasedModel>();
                                for (Board b : boards) {
                                    lbms.add(b);
                                }
                                // Found models are saved for reloadState; this callback only
                                // unlocks controls and does not fill the list.
                                SearchFragmentState.getInstance().setFoundModels(lbms);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getView() != null) {
                                            hideProgress();
                                            getView().findViewById(R.id.search_btn_locations).setClickable(true);
                                            getView().findViewById(R.id.display_by_location_list_btn).setAlpha(1f);
                                            getView().findViewById(R.id.display_by_location_list_btn).setClickable(true);
                                        }
                                    }
                                });
                            }
                        }, new TAction<String>() {
                            @Override
                            public void execute(String error) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getView() != null) {
                                            hideProgress();
                                            getView().findViewById(R.id.search_btn_locations).setClickable(true);
                                            getView().findViewById(R.id.display_by_location_list_btn).setAlpha(1f);
                                            getView().findViewById(R.id.display_by_location_list_btn).setClickable(true);
                                        }
                                    }
                                });
                            }
                        });
            }
        };
        curSearchMapFragment.setFinishAction(searchFromList);
        curSearchMapFragment.setChangeAddressAction(new TAction<LatLng>() {
            @Override
            public void execute(final LatLng pParam) {
                final Handler locationSearchHandler = new Handler();
                // The pin fields change right away, before the address lookup answers.
                SearchFragment.this.lastPinLocationLat = pParam.latitude;
                SearchFragment.this.lastPinLocationLon = pParam.longitude;

                new GeocodingService()
                        .getAddressString(pParam.latitude, pParam.longitude, true,
                                new TAction<String>() {
                                    @Override
                                    public void execute(final String pParam) {
                                        locationSearchHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getView() != null) {
                                                    EditText searchBar = ((EditText) getView().findViewById(R.id.search_fragment_search_bar));
                                                    if (curMode == Mode.LOCATION_MAP && searchBar != null) {
                                                        // The address goes into the hint and the text is
                                                        // cleared, so a list-mode search with an empty bar
                                                        // geocodes this address. A map-mode search with an
                                                        // empty bar only unlocks the controls.
                                                        searchBar.setHint(pParam);
                                                        searchBar.setText("");
                                                    }
                                                }
                                            }
                                        });
                                    }
                                },
                                new Action() {
                                    @Override
                                    public void execute() {
                                    }
                                });
            }
        });

        curSearchMapFragment.setStartProgressUi(new Action() {
            @Override
            public void execute() {
                // Bound to the Looper of the thread that runs this callback, and the spinner and
                // keyboard work is posted there.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress();
                        hideKeyboard();
                    }
                });
            }
        });

    }

}
