/*
 * Shows the ads of one board as a paged, animated list under a header row that describes the
 * board, with a filter panel that switches between time order and events only and narrows the list
 * by tags. loadAdsForBords fetches the first page into ads. loadAds then builds an AdItemAdapter,
 * attaches it on the main thread, sets editAction and installs scroll-driven paging that follows
 * the after cursor. The filters derive currentAds from ads and call loadAds again. onPause saves
 * the lists, cursor, filters and scroll position into currentExtra, and onResume either redisplays
 * from it or fetches afresh. Swipe-to-refresh clears all of this and fetches again.
 */
package com.melnoza.melnoza.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.FullScreenImageActivity;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.AdItemAdapter;
import com.melnoza.melnoza.adapter.abs.EditableItemAdapter;
import com.melnoza.melnoza.cutom_controls.BoardzPB;
import com.melnoza.melnoza.cutom_controls.FlowButtonsTagsSelectableController;
import com.melnoza.melnoza.dialogs.SingleBoardDescriptionDialog;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.interfaces.TAction2Params;
import com.melnoza.melnoza.managers.LocManager;
import com.melnoza.melnoza.managers.RuntimeStatusManager;
import com.melnoza.melnoza.managers.data.FavoriteManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.managers.serverapi.pageable.CachcablePagableGetBoardsInLocation;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.AdsInBoardsExtraData;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.ActionBarSetter;
import com.melnoza.melnoza.utils.AnimAdapterUtil;
import com.melnoza.melnoza.utils.BitmapUtils;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.melnoza.melnoza.utils.LocationStringGetter;
import com.melnoza.melnoza.utils.NullVerifier;
import com.melnoza.melnoza.utils.OuterMapUtil;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdsInBoardListFragment extends BaseAppFragment {
    /**
     * Paging cursor sent to the server. "0" asks for the first page, and each response replaces
     * it. A null value or the string "null" stops setupPagination from asking for more.
     */
    private String after = "0";
    private Board board = null;
    /**
     * The list the first-page fetch returned, or the one restored from currentExtra. Every filter
     * reads from it, and swipe-to-refresh sets it back to null.
     */
    private List<Ad> ads = null;
    /**
     * True while the time (or distance) view is active. Paging runs only while this is true.
     */
    private boolean isFilteredByTime = true;
    /**
     * Tags restored from a saved extra that are not yet applied. addAllTagsFromAdsToEyeMenu
     * applies them once and then empties the list. While the list holds tags, paging stays off and
     * onPause saves these tags.
     */
    private List<String> selectedTagsLoadedFromExtra = new ArrayList<>();
    /**
     * Restored filter mode. initFilterButtonBehaviour reads it to decide which filter button to
     * highlight.
     */
    private boolean isFilteredByTimeLoadedFromExtra = true;
    /**
     * Set by onResume before a restore. loadAds then attaches the adapter without the entry
     * animation, scrolls back to the saved position and clears the flag.
     */
    private boolean reload = false;
    /**
     * The ads currently on screen after filtering, or with appended pages. onPause saves this list
     * only when it is non-null and non-empty.
     */
    private List<Ad> currentAds = new ArrayList<>();
    /**
     * Guards the scroll listener so that only one next-page request is in flight at a time.
     */
    private boolean isGettingNextPage = false;
    /**
     * Zero means no position is known. loadAdsForBords then takes the last fix from LocManager.
     */
    private double lastLat = 0;
    private double lastLon = 0;
    /**
     * Toggles edit mode on the list. It stays null until loadAds has attached an adapter, so the
     * owner's edit button does nothing before then.
     */
    Action editAction = null;
    /**
     * State that survives leaving and re-entering this screen. It is published as the top-of-stack
     * extra in onResume and filled in onPause.
     */
    private AdsInBoardsExtraData currentExtra;

    public AdsInBoardListFragment() {
    }

    /**
     * Records the board as the last one loaded and as the current board, then starts a fresh extra
     * that holds only the board.
     */
    public AdsInBoardListFragment(Board board) {
        this.board = board;
        FragmentLoader.setLastHomeLevelFragmentLoaded(getFragmentType());
        FragmentLoader.setLastBoardLoaded(board);
        RuntimeStatusManager.setCurBoard(board);
        this.currentExtra = new AdsInBoardsExtraData();
        this.currentExtra.setBoard(board);
    }

    /**
     * Restore path: the board is read from the saved extra. When that extra holds loaded ads,
     * loadSavedExtra copies the lists, filters and coordinates into the fields.
     */
    public AdsInBoardListFragment(Board lastBoardLoaded, AdsInBoardsExtraData currentExtra) {
        this.board = currentExtra.getBoard();
        FragmentLoader.setLastHomeLevelFragmentLoaded(getFragmentType());
        FragmentLoader.setLastBoardLoaded(this.board);
        RuntimeStatusManager.setCurBoard(this.board);
        this.currentExtra = new AdsInBoardsExtraData();
        this.currentExtra = currentExtra;
        if(currentExtra != null) {
            loadSavedExtra();
        }
    }

    @Override
    public FragmentType getFragmentType() {
        // Here-and-now boards get their own fragment type. The constructors call this only after
        // board is set, so the stored type matches the board.
        return board != null && board.isHereAndNow() ?FragmentType.TYPE_ADS_IN_BOARDS_HERE_AND_NOW: FragmentType.TYPE_ADS_IN_BOARDS;
    }

    /**
     * Both coordinates must be given to take effect. Otherwise they stay 0 and the first fetch
     * falls back to LocManager.
     */
    public AdsInBoardListFragment(Board board, Double lat, Double lon) {
        this(board);
        if(lat != null && lon != null) {

            this.lastLat = lat;
            this.lastLon = lon;


        }
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentLoader.setTopOfStackExtra(currentExtra);
        // Leaves the screen through the activity's back handling when the board is missing or the
        // base class check fails, before any view work that depends on the board.
        if(allChildrenDead() || board == null) {
            if ( getActivity() == null ) return;
            getActivity().onBackPressed();
            return;
        }

        RuntimeStatusManager.setCurBoard(board);


        if(getActivity() != null){

            // The user counts as an owner when any owner id equals the logged-in user id. Owners
            // without an id are skipped.
            boolean iAmAnOwner = false;
            if( board != null && board.getOwners() != null ) {
                for(User u : board.getOwners()) {
                    if(getView() != null && u.getId() != null && u.getId().equals(LoginManager.getUserId(getView().getContext()))) {
                        iAmAnOwner = true;
                    }
                }
            }

            final boolean finalIAmAnOwner = iAmAnOwner;
            // The four actions toggle the board's favorite status, open or close the filter panel,
            // run editAction for owners only, and share the board title and id as plain text
            // through a chooser.
            ActionBarSetter.setWithTwoRightButtonsRightestToggleAndTwoLeft(getActivity(), board != null ? board.getTitle() : "Default Board", new Action() {
                @Override
                public void execute() {
                    FavoriteManager.addRemoveBoardFromFavorites(MelnozaApplication.getContext(), board);
                }
            }, new Action() {
                @Override
                public void execute() {
                    initFilterButtonBehaviour(getActivity().getActionBar());
                }
            }, new Action() {
                @Override
                public void execute() {
                    if(finalIAmAnOwner ) {
                        if(editAction != null) {
                            editAction.execute();
                        }
                    }

                }
            }, new Action() {
                @Override
                public void execute() {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    if(board != null) {
                        i.putExtra(Intent.EXTRA_TEXT, "Hi, I'd like to share with you the board " + board.getTitle() + " from a great new app - melnoza ( http://www.share-host.example/g.php/boards/" + board.getId() + " )");
                    }
                    startActivity(Intent.createChooser(i, "Share Board With"));

                }
            });

            ActionBarSetter.setupHeaderMagnifier(getActivity());


            // The left edit button is shown only to owners.
            if( finalIAmAnOwner ) {
                ActionBarSetter.showLeftButton(getActivity());
            }
        }

        // The root view takes focus so it receives key events. Back closes a visible filter panel
        // and consumes the key. Otherwise false lets normal back navigation run.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {


                if( keyCode == KeyEvent.KEYCODE_BACK ) {

                    if( getView() != null && getView().findViewById(R.id.board_eye_main) != null ) {

                        return hideEyeMenu();
                    }
                }

                return false;
            }
        } );


        ToggleButton button = (ToggleButton) getActivity().findViewById(R.id.action_bar_img_btn_right_toggle);
        // The toggle's checked state is the inverse of the favorite status, so a favorite board
        // shows the toggle unchecked.
        button.setChecked(!FavoriteManager.isBoardFavorite(MelnozaApplication.getContext(), board));

        // Default and here-and-now boards cannot be favorited. Their toggle is disabled and dimmed
        // to 30% opacity.
        if( (board.isDefault() || board.isHereAndNow()) && getActivity() != null ) {
            View favBtn = getActivity().findViewById(R.id.action_bar_img_btn_right_toggle);
            if(favBtn != null) {
                favBtn.setEnabled(false);
                favBtn.setAlpha(0.3f);
            }
        }

        // When the extra holds a previous list, the cursor and filter state are restored and
        // currentAds, the filtered list, is shown again without a network call. reload makes
        // loadAds restore the scroll position instead of animating. Otherwise the first page is
        // fetched.
        if(currentExtra != null && currentExtra.getLoadedAds() != null && !currentExtra.getLoadedAds().isEmpty()) {
            after = currentExtra.getAfter();
            loadSavedExtra();
            reload = true;
            loadAds(new Handler(),currentAds);
        }
        else {
            loadAdsForBords();
        }

        // A restored tag selection marks the eye icon as active even before the panel has been
        // opened.
        if(!(selectedTagsLoadedFromExtra == null || selectedTagsLoadedFromExtra.isEmpty())) {
            ((ImageButton) getActivity()
                    .getActionBar()
                    .getCustomView()
                    .findViewById(R.id.action_bar_img_btn_right_normal)).setImageResource(R.drawable.btn_eye_on);

        }

    }

    /**
     * Returns true only when the panel was visible and is now hidden, which lets the back-key
     * listener consume the key in that case alone. The eye icon is reset before hiding.
     */
    private boolean hideEyeMenu() {
        boolean ret = false;
        View eyeMenu = getView().findViewById(R.id.board_eye_main);
        if( eyeMenu.getVisibility() == View.VISIBLE ) {
            setEyeColorInActionBar();
            getView().findViewById(R.id.board_eye_main).setVisibility(View.GONE);
            ret = true;
        }

        return ret;

    }

    /**
     * The handler is created on the calling main thread, so the failure callback's UI work is
     * posted back there. This always requests the first page (cursor "0"), so a success replaces
     * the whole list and the cursor.
     */
    private void loadAdsForBords() {
        final Handler handler = new Handler();
        // Either coordinate at 0 triggers the fallback. For example, lastLat 32.1 with lastLon 0
        // makes both come from LocManager.
        if( lastLat == 0 || lastLon == 0 ) {
            lastLat = LocManager.getInstance().getLastLat();
            lastLon = LocManager.getInstance().getLastLon();
        }
        // The coordinates are saved so that a later restore computes distances and the header
        // location from the same position.
        currentExtra.setLastLat(lastLat);
        currentExtra.setLastLon(lastLon);
        BoardControllerApi bAPI = new BoardControllerApi();

        bAPI.getPageableAdsInBoards(board, lastLat, lastLon, "0", new TAction2Params<List<Ad>, String>() {
            @Override
            public void execute(List<Ad> ads, String newAfter) {

                // ads keeps the unfiltered first page for the filters, and loadAds shows it. The
                // new cursor is stored for setupPagination.
                AdsInBoardListFragment.this.ads = ads;
                loadAds(handler, ads);
                AdsInBoardListFragment.this.after = newAfter;


            }
        }, new TAction(){
            @Override
            public void execute(Object param) {
                // On failure the progress bar is stopped and a pull-to-refresh ends, so the
                // user can pull again. The list keeps its previous content.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getView() != null) {
                            BoardzPB pb = (BoardzPB)getView().findViewById(R.id.fragment_home_pb);
                            if( pb != null ) {
                                pb.stop();
                            }
                            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)getView().findViewById(R.id.refresher);
                            if(swipeLayout.isRefreshing()) {
                                swipeLayout.setEnabled(true);
                                swipeLayout.setRefreshing(false);
                            }
                        }
                    }
                });


            }
        });
    }

    @Override
    public void onPause() {

        // No board counts as current while this screen is paused.
        RuntimeStatusManager.setCurBoard(null);

        if(getView() != null) {
            ListView lv = (ListView) getView().findViewById(R.id.ads_in_board_list_view);
            // State is saved only when a list is attached and showing ads. Otherwise the extra
            // keeps whatever it held before.
            if (lv != null && currentAds != null && !currentAds.isEmpty()) {

                FlowButtonsTagsSelectableController tagsController =
                        (FlowButtonsTagsSelectableController) getView().findViewById(R.id.filter_tags);

                currentExtra.setFilteredByTime(isFilteredByTime);
                // Tag priority: the live selection first, then restored tags not yet applied,
                // otherwise an empty list.
                if( !tagsController.getSelected().isEmpty() ) {
                    currentExtra.setSelectedTags(tagsController.getSelected());
                }
                else {
                    if( selectedTagsLoadedFromExtra != null && !selectedTagsLoadedFromExtra.isEmpty() ) {
                        currentExtra.setSelectedTags(selectedTagsLoadedFromExtra);
                    }
                    else {
                        currentExtra.setSelectedTags(new ArrayList<String>());
                    }
                }
                currentExtra.setCurrentLoadedAds(currentAds);
                currentExtra.setAfter(after);
                currentExtra.setLoadedAds(ads);
                // The first visible position and the top child's pixel offset let loadAds restore
                // the exact scroll. For example, position 7 with top -40 comes back as item 7
                // scrolled 40 pixels up.
                currentExtra.setLastListViewTopY(lv.getFirstVisiblePosition());
                View v = lv.getChildAt(0);
                currentExtra.setLastListViewOffsetY( (v == null) ? 0 : v.getTop() );
                // The selection is cleared after saving, so the controller does not carry it over
                // while paused.
                tagsController.clearSelection();
            }
        }



        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ads_in_board, container, false);

        // The view event is timed and tagged with the board id when there is one.
        HashMap<String, String> flurryParams = new HashMap<>();
        if(board != null && board.getId() != null) {
            flurryParams.put("Board ID", String.valueOf(board.getId()));
        }
        FlurryManager.sendTimedViewEvent(this, flurryParams);


        final ListView lv = (ListView)view.findViewById(R.id.ads_in_board_list_view);
        if(lv != null && board != null ) {
            // The header row is added only once and before any adapter is set, which older
            // ListView versions require. The adapter itself is attached later by loadAds.
            if(lv.getHeaderViewsCount() == 0) {
                lv.addHeaderView(createSingleBoardView(view, board, lastLat, lastLon));
            }
            lv.setAdapter(null);

            // Locationless boards sort by distance, so the time filter's icon and label are
            // switched to distance.
            if(board.isLocationlessBoard()) {
                ((ImageView)view.findViewById(R.id.btn_filter_time)).setImageResource(R.drawable.btn_filter_distance_normal);
                ((TextView) view.findViewById(R.id.show_by_time_text)).setText(MelnozaApplication.getContext().getString(R.string.ads_in_board_list_fragment_show_bt_location_txt));
            }

        }

        // The progress bar runs until loadAds attaches the list or the first-page fetch fails.
        BoardzPB pb = (BoardzPB)view.findViewById(R.id.fragment_home_pb);
        if(pb != null) {
            pb.start(view.getContext());
        }

        initSwifeRefresh(view);

        return view;
    }

    @Override
    public View getRootView() {
        // Returns the list layout when the view exists and contains it, and null otherwise.
        return getView() != null && getView().findViewById(R.id.ads_in_board_list_layout) != null
                ? getView().findViewById(R.id.ads_in_board_list_layout) : null;
    }

    /**
     * Builds the header row: title, address link, picture and description. The address is filled
     * asynchronously, and both branches open the map at the lat and lon passed in.
     */
    public View createSingleBoardView(View view, Board board, final double lat, final double lon) {

        View convertView =getActivity().getLayoutInflater().inflate(R.layout.new_board_single_row_item, null);

        final ImageView iv = (ImageView)convertView.findViewById(R.id.board_item_image);
        TextView nameTv = (TextView) convertView.findViewById(R.id.board_item_title);
        nameTv.setText(board.getTitle());
        // Created on the main thread, so the address callbacks update the text view there.
        final Handler handler = new Handler();
        final TextView address = (TextView)convertView.findViewById(R.id.board_item_address);

        // Boards without their own position (default, here-and-now, locationless, or with both
        // coordinates 0) show the user's short location. Other boards get a location string built
        // from the board.
        if(board.isDefault() || board.isHereAndNow() || board.isLocationlessBoard() || !(board.getLat() != 0 || board.getLon() != 0)) {
            LocationStringGetter.getMyShortLocationString(lat, lon, new TAction<String>() {
                @Override
                public void execute(final String locationString) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // The location text is underlined through HTML to mark it as a link to
                            // an external map.
                            address.setText(Html.fromHtml("<u>"+locationString+"</u>"));
                            address.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    OuterMapUtil.display(getView().getContext(), lat, lon, locationString);

                                }
                            });

                        }
                    });

                }
            });

        }
        else {
            LocationStringGetter.getLocationString(lat, lon, board, new TAction<String>() {
                @Override
                public void execute(final String locationString) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            address.setText(Html.fromHtml("<u>" + locationString + "</u>"));
                            address.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    OuterMapUtil.display(getView().getContext(), lat, lon, locationString);

                                }
                            });
                        }
                    });

                }
            });
        }

        if(view != null) {

            if (iv != null) {
                    // A layered default image is shown first and replaced below.
                    iv.setImageDrawable(BitmapUtils.getLayeredDrawable(view.getContext(), null, R.drawable.board_pic));

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(board != null) {
                            // Tapping the picture opens it full screen only when the board has a
                            // picture URL.
                            if (board.getPicUrl() != null) {
                                FullScreenImageActivity.show(getActivity(), board.getPicUrl());
                            }
                        }

                    }
                });
            }

            // A URL that is null, the literal string "null", or empty counts as no picture, and
            // the default image is used. Otherwise a placeholder frame is shown while the bitmap
            // loads asynchronously.
            if (board != null && board.getPicUrl() != null && !board.getPicUrl().equals("null") && !board.getPicUrl().isEmpty()) {
                iv.setImageResource(R.drawable.board_pic_frame_placeholder);
                ImageLoaderUtils imgLoader = new ImageLoaderUtils();
                imgLoader.loadPicture(board.getPicUrl(), new TAction<Bitmap>() {
                    @Override
                    public void execute(Bitmap bitmap) {
                        if(iv != null && view != null)
                        {
                            iv.setImageBitmap(bitmap);
                        }
                    }
                });
            }
            else {
                iv.setImageResource(R.drawable.deafult_board_pic);
            }
        }

        // Tapping the description area logs an event and opens the board description dialog.
        convertView.findViewById(R.id.board_single_description_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryManager.sendActionEvent("Board Description", null);
                new SingleBoardDescriptionDialog(view.getContext(), board).show();

            }
        });


        return convertView;
    }


    /**
     * Replaces the on-screen list with a new adapter over the given ads. currentAds changes at
     * once, while all view work is posted to the handler's thread. Each call installs a new
     * editAction and a new scroll listener for paging.
     */
    private void loadAds(Handler handler , final List<Ad> ads) {

        currentAds = ads;


        final AdItemAdapter adapter = new AdItemAdapter(getActivity(), ads, lastLat, lastLon, new TAction<Ad>() {
            @Override
            public void execute(final Ad ad) {

                // Tapping an ad pushes its details screen onto the back stack.
                FragmentLoader.loadAndPushBack(getActivity(), new AdDetailsFragment(ad));
            }
        });

        // The first action toggles edit mode through editAction. The second sets currentAds to
        // null, so a later onPause skips saving until loadAds runs again.
        adapter.setOnDeleteClickedAction(new Action() {
            public void execute() {

                 if(editAction != null) {
                    editAction.execute();
                }

            }
        }, new Action() {
            @Override
            public void execute() {

                currentAds = null;

            }
        });


        handler.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() != null) {
                    final ListView lv = (ListView)getActivity().findViewById(R.id.ads_in_board_list_view);
                    if(lv != null) {



                        // The entry animation plays only on a fresh load. On a restore the list
                        // appears in place.
                        AnimAdapterUtil.setAnimAdapterWithPauseScroll(lv, adapter, !reload);


                        if(currentExtra != null && reload ) {
                            // Scroll is restored only when the saved position lies within the
                            // adapter's count. For example, a saved position of 12 with 10 ads
                            // leaves the list at the top. The flag is cleared either way.
                            if(adapter.getCount() > currentExtra.getLastListViewTopY() ) {
                                lv.setSelectionFromTop(currentExtra.getLastListViewTopY() , currentExtra.getLastListViewOffsetY());
                            }
                            reload = false;
                        }

                        // Each press flips the adapter's open state and swaps the left button
                        // image to match.
                        editAction = new Action() {
                            @Override
                            public void execute() {

                                adapter.openClose(lv);
                                if(adapter.isOpenState()) {
                                    ActionBarSetter.setLeftButtonImage(getActivity(), R.drawable.btn_edit_profile_cover_pressed);
                                }
                                else {
                                    ActionBarSetter.setLeftButtonImage(getActivity(), R.drawable.btn_edit_white_profile_cover_normal);
                                }

                                // If the activity also shows the profile boards list wrapped in
                                // the swing-in adapter, its editable adapter is toggled as well.
                                if(getActivity() != null && getActivity().findViewById(R.id.my_profile_boards_list_view) != null) {
                                    ListView lv = (ListView)getActivity().findViewById(R.id.my_profile_boards_list_view);
                                    if(lv.getAdapter() instanceof SwingBottomInAnimationAdapter) {
                                        SwingBottomInAnimationAdapter animAdapter = (SwingBottomInAnimationAdapter)lv.getAdapter();
                                        EditableItemAdapter editableAdapter = (EditableItemAdapter)animAdapter.getDecoratedBaseAdapter();
                                        editableAdapter.openClose(lv);
                                    }
                                }


                            }
                        };


                        // Paging is bound to this adapter, so pages are appended to the list
                        // currently shown.
                        Handler pagingHanlder = new Handler();
                        setupPagination(pagingHanlder,lv,adapter);
                    }
                }

                if(getView() != null) {
                    BoardzPB pb = (BoardzPB)getView().findViewById(R.id.fragment_home_pb);
                    if( pb != null ) {
                        pb.stop();
                    }
                    SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)getView().findViewById(R.id.refresher);
                    // This ends a pull-to-refresh. Refreshing disabled the layout, so it is
                    // enabled again here, once the new list is attached, or when the load fails.
                    if(swipeLayout.isRefreshing()) {
                        swipeLayout.setEnabled(true);
                        swipeLayout.setRefreshing(false);
                    }
                }

            }
        });

    }

    /**
     * Time mode keeps the server order, so the list is shown unchanged and returned for
     * filterByTags to narrow further. A null input returns an empty list and leaves the screen as
     * it was.
     */
    private List<Ad> filterByTime(List<Ad> ads) {
        List<Ad> filteredByTimeAds;
        if(ads == null) {
            filteredByTimeAds = new ArrayList<Ad>();
        }
        else {
            filteredByTimeAds = ads;
            loadAds(new Handler(), filteredByTimeAds);
            isFilteredByTime = true;
            currentAds = filteredByTimeAds;
        }

        return filteredByTimeAds;
    }

    /**
     * Keeps only ads with an event start time and sorts them earliest first. It shows them, turns
     * off time mode (which stops paging) and returns them for tag filtering. A null input returns
     * an empty list and changes nothing on screen.
     */
    private List<Ad> filterByEvents(List<Ad> ads) {
        List<Ad> filteredAds;
        if(ads == null) {
            filteredAds = new ArrayList<Ad>();
        }
        else {
            filteredAds = new ArrayList<Ad>();
            for(Ad ad : ads) {
                if(ad.getEventStartTime() != null) {
                    filteredAds.add(ad);
                }
            }

            // Ads without a start time sort before those with one, though the loop above has
            // already removed them.
            Collections.sort(filteredAds, new Comparator<Ad>() {
                @Override
                public int compare(Ad ad, Ad ad2) {
                    int ret = 0;
                    if(ad.getEventStartTime() == null && ad2.getEventStartTime() == null) {
                        ret = 0;
                    }
                    else if(ad.getEventStartTime() != null && ad2.getEventStartTime() == null) {
                        ret = 1;
                    }
                    else if(ad.getEventStartTime() == null && ad2.getEventStartTime() != null) {
                        ret = -1;
                    }
                    else {
                        ret = ad.getEventStartTime().compareTo(ad2.getEventStartTime());
                    }

                    return ret;
                }
            });

            loadAds(new Handler(), filteredAds);
            isFilteredByTime = false;
            currentAds = filteredAds;

        }

        return filteredAds;
    }


    /**
     * Keeps an ad when any of its tags equals any selected tag after trimming both. For example,
     * tags " music" and "food" match the selection "music". With no tags selected, the input list
     * is shown unchanged. Either way the result is shown again, after the earlier filter has
     * already shown its own list.
     */
    private List<Ad> filterByTags(List<Ad> ads) {
        List<Ad> filteredList;
        if(ads == null) {
            filteredList = new ArrayList<>();
        }
        else {
            //--------------- Filter by tag
            FlowButtonsTagsSelectableController tagsController = (FlowButtonsTagsSelectableController) getView().findViewById(R.id.filter_tags);
            List<String> tags = tagsController.getSelected();
            filteredList = new ArrayList<>();

            if(tags.size() != 0) {
                for(Ad ad : ads) {

                    boolean found = false;

                    for(String tag : ad.getTags()) {
                        for(String tag2 : tags) {
                            if( tag.trim().equals(tag2.trim()) ) {
                                found = true;
                            }
                        }
                    }

                    if(found) {
                        filteredList.add(ad);
                    }


                }
            }
            else {
                filteredList = ads;
            }

            currentAds = filteredList;
            loadAds(new Handler(), filteredList);
        }

        return filteredList;


    }

    /**
     * Runs on every press of the eye button. It highlights the active mode, rebinds the two filter
     * buttons and then opens or closes the panel.
     */
    private void initFilterButtonBehaviour(ActionBar actionBar) {

        if(getView() != null) {


            final View eyeMenu = getView().findViewById(R.id.board_eye_main);
            // The events button is highlighted when the current mode is events, or when the
            // restored mode was events.
            if(!isFilteredByTime) {setFilterByEventsUI();}
            else {
                if(isFilteredByTimeLoadedFromExtra) {setFilterByTimeUI();}
                else {setFilterByEventsUI();}
            }




            // Time button: shows the unfiltered ads in server order, then narrows them by the
            // selected tags, and logs distance or timeline according to the board type.
            getView().findViewById(R.id.filter_show_by_time_filter_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    setFilterByTimeUI();
                    filterByTags(filterByTime(ads));
                    if(board.isLocationlessBoard()) {
                        FlurryManager.sendActionEvent("Filter By Distance", null);
                    }
                    else {
                        FlurryManager.sendActionEvent("Filter By Timeline", null);
                    }

                }
            });

            // Here-and-now boards use the events button as a server-side toggle instead of a local
            // filter.
            if(board.isHereAndNow()) {
                if(getView().findViewById(R.id.show_by_event_text) != null) {
                    ((TextView) getView().findViewById(R.id.show_by_event_text)).setText(getResources().getString(R.string.ads_in_board_list_fragment_txt_show_current_events));
                }

                final LinearLayout buttonNow = (LinearLayout) getView().findViewById(R.id.filter_show_by_events_filter_layout);
                if(buttonNow != null) {
                    buttonNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if(board.isHereAndNow()){
                                FlurryManager.sendActionEvent("Filter By Current Event", null);
                            } else {
                                FlurryManager.sendActionEvent("Filter By Events Only", null);
                            }
                            setFilterByEventsUI();
                            isFilteredByTime = false;


                            // The view tag serves as the pressed flag. The first press fetches the
                            // ads happening now and shows them without tag filtering. A second
                            // press clears the flag and fetches the normal first page. If the
                            // fetch fails, the list stays as it was.
                            if(buttonNow.getTag() == null) {
                                buttonNow.setTag("PRESSED");

                                final Handler handler = new Handler();
                                BoardControllerApi boardControllerApi = new BoardControllerApi();
                                boardControllerApi.getHereAndNowAdsNowOnly(new TAction() {
                                    @Override
                                    public void execute(Object param) {
                                        final List<Ad> filteredList = (List<Ad>)param;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                loadAds(new Handler(), filteredList);
                                            }
                                        });

                                    }

                                }, new TAction() {
                                    @Override
                                    public void execute(Object param) {

                                    }
                                });
                            }
                            else {
                                buttonNow.setTag(null);
                                loadAdsForBords();
                            }



                        }
                    });
                }

            }
            else {
                // Other boards filter the loaded ads locally to events, then by the selected tags.
                getView().findViewById(R.id.filter_show_by_events_filter_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(board.isHereAndNow()){
                            FlurryManager.sendActionEvent("Filter By Current Event", null);
                        } else {
                            FlurryManager.sendActionEvent("Filter By Events Only", null);
                        }
                        setFilterByEventsUI();
                        filterByTags(filterByEvents(ads));

                    }
                });
            }



            // Opening marks the eye icon pressed, shows the panel and fills the tag buttons. A tap
            // on the panel background closes it, while the tags area consumes taps so they do not
            // reach the background. Closing resets the icon to show whether tags are selected.
            if( eyeMenu.getVisibility() == View.GONE ) {

                FlurryManager.sendActionEvent("Filter Screen Button", null);
                ((ImageButton) actionBar
                        .getCustomView()
                        .findViewById(R.id.action_bar_img_btn_right_normal)).setImageResource(R.drawable.btn_eye_pressed);

                getView().findViewById(R.id.board_eye_main).setVisibility(View.VISIBLE);
                addAllTagsFromAdsToEyeMenu(); //fill the tag filters when the eye menu opens
                eyeMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideEyeMenu();
                    }
                });

                if(getView() != null) {
                    NullVerifier.setOnClickListener(getView().findViewById(R.id.board_eye_menu_tags_back), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            //do nothing - "eats clicks"
                        }
                    });
                }
            }
            else {

                setEyeColorInActionBar();

                getView().findViewById(R.id.board_eye_main).setVisibility(View.GONE);
            }
        }




    }

    /**
     * Shows the active eye icon when any tag is selected, and the normal one when the controller
     * is missing or has no selection.
     */
    private void setEyeColorInActionBar() {
        FlowButtonsTagsSelectableController tagsController =
                (FlowButtonsTagsSelectableController) getView().findViewById(R.id.filter_tags);

        if(tagsController == null || tagsController.getSelected() == null || tagsController.getSelected().isEmpty()) {
            ((ImageButton) getActivity().getActionBar().getCustomView().findViewById(R.id.action_bar_img_btn_right_normal)).setImageResource(R.drawable.btn_eye_normal);
        }
        else {
            ((ImageButton) getActivity().getActionBar().getCustomView().findViewById(R.id.action_bar_img_btn_right_normal)).setImageResource(R.drawable.btn_eye_on);
        }
    }

    /**
     * Highlights the time button and dims the events button. Locationless boards show the distance
     * icon instead of the clock. The selected label turns white and the other takes the accent
     * color.
     */
    private void setFilterByTimeUI() {
        LinearLayout filterByTime = (LinearLayout)getView().findViewById(R.id.filter_show_by_time_filter_layout);
        LinearLayout filterByEvents = (LinearLayout)getView().findViewById(R.id.filter_show_by_events_filter_layout);
        filterByTime.setBackgroundColor(getView().getResources().getColor(R.color.nice_turkiz));
        filterByEvents.setBackgroundColor(getView().getResources().getColor(R.color.nice_white));
        if(board.isLocationlessBoard()) {
            ((ImageView) getView().findViewById(R.id.btn_filter_time)).setImageResource(R.drawable.btn_filter_distance_pressed);
        }
        else {
            ((ImageView) getView().findViewById(R.id.btn_filter_time)).setImageResource(R.drawable.btn_filter_time_pressed);
        }

        ((ImageView)getView().findViewById(R.id.btn_filter_events)).setImageResource(R.drawable.btn_filter_events_normal);

        if(getView() != null && getView().findViewById(R.id.show_by_time_text) != null && getView().findViewById(R.id.show_by_event_text) != null) {
            ((TextView)getView().findViewById(R.id.show_by_time_text)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView)getView().findViewById(R.id.show_by_event_text)).setTextColor(Color.parseColor("#FF0D9EB6"));
        }
    }

    /**
     * The reverse of setFilterByTimeUI: the events button is highlighted and the time or distance
     * button is dimmed.
     */
    private void setFilterByEventsUI() {
        LinearLayout filterByTime = (LinearLayout)getView().findViewById(R.id.filter_show_by_time_filter_layout);
        LinearLayout filterByEvents = (LinearLayout)getView().findViewById(R.id.filter_show_by_events_filter_layout);
        filterByTime.setBackgroundColor(getView().getResources().getColor(R.color.nice_white));
        filterByEvents.setBackgroundColor(getView().getResources().getColor(R.color.nice_turkiz));
        ((ImageView)getView().findViewById(R.id.btn_filter_events)).setImageResource(R.drawable.btn_filter_events_pressed);
        if(board.isLocationlessBoard()) {
            ((ImageView) getView().findViewById(R.id.btn_filter_time)).setImageResource(R.drawable.btn_filter_distance_normal);
        }
        else {
            ((ImageView) getView().findViewById(R.id.btn_filter_time)).setImageResource(R.drawable.btn_filter_time_normal);
        }

        if(getView() != null && getView().findViewById(R.id.show_by_time_text) != null && getView().findViewById(R.id.show_by_event_text) != null) {
            ((TextView)getView().findViewById(R.id.show_by_time_text)).setTextColor(Color.parseColor("#FF0D9EB6"));
            ((TextView)getView().findViewById(R.id.show_by_event_text)).setTextColor(Color.parseColor("#FFFFFF"));
        }

    }


    /**
     * Each tag press reapplies the current mode to ads and then filters by the new selection. The
     * buttons list every distinct tag of the ads field in first-seen order.
     */
    private void addAllTagsFromAdsToEyeMenu() { //all tags from the loaded ads

        if(getView() != null) {
            FlowButtonsTagsSelectableController tagsController = (FlowButtonsTagsSelectableController) getView().findViewById(R.id.filter_tags);
            tagsController.setButtonClickedDelegate(new TAction<String>() {
                @Override
                public void execute(String str) {

                    if(isFilteredByTime) {
                        filterByTags(filterByTime(ads));
                    }
                    else {
                        filterByTags(filterByEvents(ads));
                    }

                }
            });




            Set<String> set = new LinkedHashSet<>();
            if(ads != null) {
                for(Ad ad : ads) {
                    set.addAll(ad.getTags());
                }
            }



            if(set != null && !set.isEmpty()) {
                NullVerifier.setVisible(tagsController);
                if(getView() != null) {
                    NullVerifier.setGone(getView().findViewById(R.id.no_tags));
                }
                // Restored tags are selected only on this first fill. Clearing them afterwards
                // lets paging resume and keeps later fills from reselecting them.
                tagsController.init(set);
                tagsController.setSelected(selectedTagsLoadedFromExtra);
                selectedTagsLoadedFromExtra = new ArrayList<>();
            }
            else {
                NullVerifier.setGone(tagsController);
                if(getView() != null) {
                    NullVerifier.setVisible(getView().findViewById(R.id.no_tags));
                }
            }
        }


    }

    /**
     * Copies the saved state into the fields only when the extra holds loaded ads. An empty extra
     * leaves the defaults, so onResume fetches afresh.
     */
    private void loadSavedExtra() {
        final Handler handler = new Handler();
        if(currentExtra != null && currentExtra.getLoadedAds() != null && !currentExtra.getLoadedAds().isEmpty()) {

            selectedTagsLoadedFromExtra = currentExtra.getSelectedTags();
            isFilteredByTimeLoadedFromExtra = currentExtra.isFilteredByTime();
            isFilteredByTime = currentExtra.isFilteredByTime();
            ads = currentExtra.getLoadedAds();
            currentAds = currentExtra.getCurrentLoadedAds();
            lastLat = currentExtra.getLastLat();
            lastLon = currentExtra.getLastLon();
        }
    }

    /**
     * Pull-to-refresh discards all list and filter state and fetches the first page again.
     */
    private void initSwifeRefresh(final View view) {

        if(view != null && view.findViewById(R.id.refresher) != null) {
            final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresher);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // Zeroed so that loadAdsForBords takes a fresh fix from LocManager.
                    lastLat = 0;
                    lastLon = 0;

                    final FlowButtonsTagsSelectableController tagsController = (FlowButtonsTagsSelectableController) getView().findViewById(R.id.filter_tags);
                    tagsController.clearSelection();
                    setEyeColorInActionBar();
                    isFilteredByTime = true;
                    // The layout stays disabled until loadAds finishes or the load fails, which
                    // blocks a second refresh in the meantime.
                    swipeLayout.setEnabled(false);
                    final ListView lv = (ListView) view.findViewById(R.id.ads_in_board_list_view);
                    DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                    int heightPixels = displaymetrics.heightPixels;

                    // The list fades out over 300 ms after a 300 ms delay. The reset and fetch run
                    // only once the fade ends.
                    final Animation animation = new AlphaAnimation(1f, 0f); //to change visibility from visible to invisible
                    animation.setDuration(300);
                    BoardzPB pb = (BoardzPB)view.findViewById(R.id.fragment_home_pb);
                    final Handler handler = new Handler();
                    animation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {

                            lv.clearAnimation();
                            lv.setAdapter(null);
                            // The shared paging cache cursor is cleared together with the saved
                            // extra and the fields, so neither onResume nor paging can bring back
                            // the old list.
                            CachcablePagableGetBoardsInLocation.clearAfter();
                            currentExtra.setLoadedAds(new ArrayList<Ad>());

                            currentExtra.setSelectedTags(new ArrayList<String>());
                            currentExtra.setFilteredByTime(true);
                            currentExtra.setCurrentLoadedAds(new ArrayList<Ad>());
                            selectedTagsLoadedFromExtra = new ArrayList<>();
                            isFilteredByTimeLoadedFromExtra = true;
                            ads = null;
                            currentAds = new ArrayList<>();
                            tagsController.clearSelection();
                            loadAdsForBords();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                    });

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            lv.startAnimation(animation);
                        }
                    }, 300);



                }
            });

            // The refresh spinner cycles through these four colors.
            swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
        }

    }


    /**
     * Appends server pages as the user nears the end of the list. Paging runs only in time mode
     * with no live or pending tag selection, because appended pages would bypass those filters.
     */
    private void setupPagination(final Handler handler, ListView lv, final AdItemAdapter adapter) {

        if(getView() != null) {
            final FlowButtonsTagsSelectableController tagsController = (FlowButtonsTagsSelectableController) getView().findViewById(R.id.filter_tags);
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    if(!isGettingNextPage && after != null && !after.equals("null") && isFilteredByTime && tagsController.getSelected().isEmpty() && selectedTagsLoadedFromExtra != null && selectedTagsLoadedFromExtra.isEmpty()) {
                        if(view.getCount() != 0 ) {

                            // Loading starts when the last visible row is within five rows of the
                            // end. For example, with 30 rows the request goes out once row 25 is
                            // visible.
                            if(view.getLastVisiblePosition() >= view.getCount() - 5) {

                                isGettingNextPage = true;

                                BoardControllerApi bAPI = new BoardControllerApi();

                                // The stored cursor picks up where the last page ended, using the
                                // same coordinates, so distances stay consistent.
                                bAPI.getPageableAdsInBoards(board, lastLat, lastLon, after, new TAction2Params<List<Ad>, String>() {
                                    @Override
                                    public void execute(final List<Ad> ads, String newAfter) {

                                        AdsInBoardListFragment.this.after = newAfter;

                                        // When a page comes back empty, isGettingNextPage stays
                                        // set, which stops further page requests.
                                        if(ads != null && !ads.isEmpty()) {
                                            // The adapter is changed and notified through the
                                            // handler. The handler is created inside a runnable
                                            // posted to the main thread, so both happen there.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Appending, reading the list back into currentAds
                                                    // and notifying all happen under the adapter's lock
                                                    // as one step.
                                                    synchronized (adapter) {
                                                        adapter.addAds(ads);
                                                        currentAds = adapter.getAds();
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            });
                                            isGettingNextPage = false;
                                        }

                                    }

                                    }, new TAction(){
                                    @Override
                                    public void execute(Object param) {
                                        // A failed request clears the flag, so the next scroll
                                        // retries the same cursor.
                                        isGettingNextPage = false;

                                    }
                                });
                            }

                        }
                    }

                }
            });
        }



    }
}
