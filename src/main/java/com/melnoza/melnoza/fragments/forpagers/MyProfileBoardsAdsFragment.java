/*
 * Shows either a user's boards or a user's ads as a list inside a profile page; the inBoardMode
 * flag, fixed at construction, picks which one. onStart calls loadBoards or loadAds. Each starts a
 * progress indicator, decides whether to fetch from UserControllerApi or reuse a cache, and passes
 * the list to a local goodAction callback that installs an animated adapter through a Handler. The
 * signed-in user's lists are cached in static fields shared by all instances, while another user's
 * lists are cached in the object returned by MyProfileFragment.getOtherProfileFragmnetExtra().
 * Empty results go to one of four showNo* methods, and editAction is swapped as lists load so the
 * host can toggle edit mode.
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
import com.melnoza.melnoza.adapter.abs.EditableItemAdapter;
import com.melnoza.melnoza.cutom_controls.BoardzPB;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.AdsInBoardListFragment;
import com.melnoza.melnoza.fragments.CreateOrEditAdFragment;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.NonBackstackable;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.interfaces.TAction2Params;
import com.melnoza.melnoza.managers.LocManager;
import com.melnoza.melnoza.managers.RuntimeStatusManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.AnimAdapterUtil;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.NullVerifier;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.List;

public class MyProfileBoardsAdsFragment extends BaseAppFragment implements NonBackstackable {

    private List<Board> currentBoardList;
    /**
     * Static, so the signed-in user's boards outlive this fragment instance and are seen by every
     * instance; only non-empty server results are stored here.
     */
    private static List<Board> cachedBoards = null;
    /**
     * Static cache of the signed-in user's ads, shared across instances and filled only with
     * non-empty server results.
     */
    private static List<Ad> cachedAds = null;
    private boolean uploadingToCover = false;
    /**
     * A null user is treated by isMe as the signed-in user, so null selects the static caches and
     * the empty states that show the create prompt.
     */
    private User curUser = null;

    /**
     * Board mode with a null user, which means the signed-in user's boards.
     */
    public MyProfileBoardsAdsFragment(){
        inBoardMode = true;
    }

    public MyProfileBoardsAdsFragment(boolean inBoardMode, User user) {
        this.inBoardMode = inBoardMode;
        curUser = user;
    }

    /**
     * Null until loadAds or loadBoards runs, so getEditAction can return null if it is called
     * before onStart.
     */
    Action editAction = null;
    /**
     * Field initializers run before the constructor body, so the value passed to the two-argument
     * constructor replaces this default.
     */
    boolean inBoardMode = true;
    private boolean isInEdit = false;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.TYPE_MY_PROFILE_BOARDS_ADS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must hold the ids that getRootView and the load methods look up; ads
        // mode has no boards list or boards progress bar.
        View view = inflater.inflate(inBoardMode ? R.layout.fragment_my_profile_boards_list : R.layout.fragment_my_profile_ads_list, container, false);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        if(inBoardMode){
            loadBoards();
        }else{
            loadAds();
        }
    }


    @Override
    public View getRootView() {
        // Needs the view from onCreateView; before then, or after it is destroyed, getView() is
        // null and this call throws.
        return inBoardMode ? getView().findViewById(R.id.fragment_my_profile_boards_ads_main) :
                getView().findViewById(R.id.fragment_my_profile_ads_list_main);
    }

    public Action getEditAction() {
        return editAction;
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    /**
     * Starts the ads progress bar, then either requests the user's ads from the server or reuses
     * the cached list. Both paths end in goodAction, which posts the adapter setup through the
     * handler.
     */
    public void loadAds() {
        // A Handler made without a Looper binds to the calling thread's looper; from onStart that
        // is the main thread, so posted runnables can touch views.
        final Handler handler = new Handler();
        BoardzPB pb = null;
        // getView() is null if this runs without a live view; then no progress bar is started or
        // stopped.
        if (getView() != null) {
            pb = (BoardzPB)getView().findViewById(R.id.fragment_my_profile_ads_list_pb);
        }

        if (pb != null) {
            pb.start(getView().getContext());
        }


        // Set before any data arrives so the host always gets an action. It searches the whole
        // activity, first for the boards list and then for the ads list, and toggles the first
        // whose adapter is a SwingBottomInAnimationAdapter by calling openClose on the
        // EditableItemAdapter it wraps.
        editAction = new Action() {
            @Override
            public void execute() {
                if (getActivity() == null || getActivity().findViewById(R.id.my_profile_boards_list_view) == null) {
                    return;
                }
                ListView lv2 = (ListView) getActivity().findViewById(R.id.my_profile_boards_list_view);
                if (!(lv2.getAdapter() instanceof SwingBottomInAnimationAdapter)) {
                    if(getActivity().findViewById(R.id.my_profile_ads_list_view) == null){
                        return;
                    }
                    lv2 = (ListView) getActivity().findViewById(R.id.my_profile_ads_list_view);
                    if (!(lv2.getAdapter() instanceof SwingBottomInAnimationAdapter)) {
                        return;
                    }
                }
                SwingBottomInAnimationAdapter animAdapter = (SwingBottomInAnimationAdapter) lv2.getAdapter();
                ((EditableItemAdapter) animAdapter.getDecoratedBaseAdapter()).openClose(lv2);
            }
        };

        // Anonymous classes can only capture effectively final locals, so the possibly reassigned
        // pb is copied here.
        final BoardzPB finalPb = pb;
        // Takes the ad list and whether it is fresh from the server (true) or from the cache
        // (false).
        final TAction2Params<List<Ad>, Boolean> goodAction = new TAction2Params<List<Ad>, Boolean>() {
            @Override
            public void execute(final List<Ad> adList, final Boolean shouldAnimate) {

                // A null or empty list goes to an empty state instead of an adapter.
                if (adList != null && adList.size() > 0) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may be detached by the time the posted runnable runs;
                            // then nothing is changed and the progress bar keeps running.
                            if (getActivity() == null) {
                                return;
                            }
                            final ListView lv = (ListView) getActivity().findViewById(R.id.my_profile_ads_list_view);
                            // Tapping an ad pushes its details fragment onto the back stack.
                            final AdItemAdapter adapter = new AdItemAdapter(getActivity(), adList, new TAction<Ad>() {
                                @Override
                                public void execute(Ad item) {
                                    FragmentLoader.loadAndPushBack(getActivity(), new AdDetailsFragment(item));
                                }
                            });
                            adapter.setEditable(true);
                            if (lv != null) {
                                // Both branches install the adapter the same way; only the cached
                                // path (false) also restores the saved scroll position.
                                if (shouldAnimate) {
                                    AnimAdapterUtil.setAnimAdapterWithPauseScroll(lv, adapter);
                                } else {
                                    AnimAdapterUtil.setAnimAdapterWithPauseScroll(lv, adapter);
                                    if (isMe(curUser)){
                                        // The saved top index is used only if it falls inside the
                                        // list; with 10 ads a saved index of 12 is skipped and
                                        // left stored, while index 4 is applied and then cleared
                                        // so later loads start at the top.
                                        if (adapter.getCount() > MyProfileFragment.getLastListViewAdsTopY()) {
                                            lv.setSelectionFromTop(MyProfileFragment.getLastListViewAdsTopY(), MyProfileFragment.getLastListViewAdsOffsetY());
                                            MyProfileFragment.clearLastListViewAdsY();
                                        }
                                    }else{
                                        // For another user's profile the saved scroll position
                                        // comes from the shared extra object rather than
                                        // MyProfileFragment's own fields.
                                        if (adapter.getCount() >  MyProfileFragment.getOtherProfileFragmnetExtra().getLastListViewAdsTopY() ) {
                                            lv.setSelectionFromTop(MyProfileFragment.getOtherProfileFragmnetExtra().getLastListViewAdsTopY(), MyProfileFragment.getOtherProfileFragmnetExtra().getLastListViewAdsOffsetY());
                                            MyProfileFragment.getOtherProfileFragmnetExtra().clearLastListViewAdsY();
                                        }
                                    }

                                }

                                // Replaced once the list is installed, with the same lookup order
                                // as the initial action.
                                editAction = new Action() {
                                    @Override
                                    public void execute() {
                                        if (getActivity() == null || getActivity().findViewById(R.id.my_profile_boards_list_view) == null) {
                                            return;
                                        }
                                        ListView lv2 = (ListView) getActivity().findViewById(R.id.my_profile_boards_list_view);
                                        if (!(lv2.getAdapter() instanceof SwingBottomInAnimationAdapter)) {
                                            if(getActivity().findViewById(R.id.my_profile_ads_list_view) == null){
                                                return;
                                            }
                                            lv2 = (ListView) getActivity().findViewById(R.id.my_profile_ads_list_view);
                                            if (!(lv2.getAdapter() instanceof SwingBottomInAnimationAdapter)) {
                                                return;
                                            }
                                        }
                                        SwingBottomInAnimationAdapter animAdapter = (SwingBottomInAnimationAdapter) lv2.getAdapter();
                                        ((EditableItemAdapter) animAdapter.getDecoratedBaseAdapter()).openClose(lv2);
                                    }
                                };
                            }

                            // Outside the list-view check, so the progress bar stops whenever the
                            // activity exists, even if the list view was not found.
                            if (finalPb != null) {
                                finalPb.stop();
                            }
                        }
                    });
                } else {
                    // Own profile shows the empty layout with the create prompt; another user's
                    // shows it without the prompt.
                    if(isMe(curUser)){
                        showNoAds(handler);
                    }else {
                        showNoAdsOfOtherUser(handler);
                    }
                }
            }
        };

        // && binds tighter than ||, so this reads (own and A) or (other and B). It fetches for the
        // signed-in user unless isShouldReload() is true and cachedAds has items; for another user
        // it fetches unless isShouldLoadFromCache() is true and that user's cached ads have items.
        // Example: own profile, isShouldReload() true, cachedAds holding 3 ads, so it goes to the
        // else branch.
        if(isMe(curUser) && (!MyProfileFragment.isShouldReload() || cachedAds == null || cachedAds.size() == 0) ||
           !isMe(curUser) && (!MyProfileFragment.getOtherProfileFragmnetExtra().isShouldLoadFromCache() ||
                              MyProfileFragment.getOtherProfileFragmnetExtra().getCachedAds() == null ||
                              MyProfileFragment.getOtherProfileFragmnetExtra().getCachedAds().size() == 0)) {
            // Runs the request for curUser with the stored login token; on success the list is
            // cached if non-empty and then passed on as fresh data.
            new UserControllerApi().getAdsOfUser(curUser, LoginManager.getToken(getActivity()), new TAction<List<Ad>>() {
                @Override
                public void execute(List<Ad> list) {
                    if (isMe(curUser)) {
                        if (list == null || list.size() == 0) {
                            showNoAds(handler);
                        } else {
                            // Only a non-empty result replaces the cache and calls
                            // setCacheEnabled, so an empty reply never overwrites earlier cached
                            // ads.
                            cachedAds = list;
                            MyProfileFragment.setCacheEnabled();
                        }
                    } else {
                        if (list == null || list.size() == 0) {
                            showNoAdsOfOtherUser(handler);
                        } else {
                            MyProfileFragment.getOtherProfileFragmnetExtra().setCachedAds(list);
                            MyProfileFragment.getOtherProfileFragmnetExtra().setShouldLoadFromCache(true);
                        }
                    }
                    // Fresh data is passed with animation on.
                    goodAction.execute(list, true);
                }
            }, new TAction() {
                @Override
                public void execute(Object o) {
                    // On failure the empty state without the create prompt is shown, whichever
                    // user is displayed.
                    showNoAdsOfOtherUser(handler);
                }
            });
        }else{
            if(isMe(curUser)){
                // Cached path passes false so the saved scroll position is restored.
                goodAction.execute(cachedAds ,false);
            }else{
                goodAction.execute(MyProfileFragment.getOtherProfileFragmnetExtra().getCachedAds() ,false);
            }
        }
    }


    /**
     * A null user counts as the signed-in user. Otherwise the user's id must be non-null and equal
     * the id that LoginManager has stored; a user with a null id counts as another user.
     */
    private boolean isMe(User user) {

        return  user == null ||
                user != null && user.getId() != null && user.getId().equals(LoginManager.getUserId(MelnozaApplication
                                                                                                  .getContext()));

    }

    /**
     * Same flow as loadAds for boards, but the request also sends the last known latitude and
     * longitude from LocManager.
     */
    public void loadBoards() {

        final Handler handler = new Handler();
        BoardzPB pb = null;
        if (getView() != null) {
            pb = (BoardzPB)getView().findViewById(R.id.fragment_my_profile_boards_list_pb);
        }
        if (pb != null) {
            pb.start(getView().getContext());
        }
        // Copied into a final local so the posted runnable can stop it.
        final BoardzPB finalPb = pb;

        // Placeholder that does nothing until boards are installed, so getEditAction returns a
        // non-null action from here on.
        editAction = new Action() {
            @Override
            public void execute() {

            }
        };


        // The adapter is built on the calling thread before posting; when the list is null or
        // empty this callback does nothing, so empty states come from the fetch callback.
        final TAction2Params<List<Board>, Boolean> goodAction = new TAction2Params<List<Board>, Boolean>() {
            @Override
            public void execute(final List<Board> board_list, final Boolean shouldAnimate) {
                if (board_list != null&& board_list.size() > 0) {
                    // The first callback opens a board's ads, the second opens the ad editor for
                    // that board.
                    final NewBoardItemAdapter adapter = new NewBoardItemAdapter(getActivity(), board_list,
                                                                                new TAction<Board>() {
                                                                                    @Override
                                                                                    public void execute(final Board board) {
                                                                                        // Records the profile as the screen to return to
                                                                                        // before board details are pushed.
                                                                                        FragmentLoader
                                                                                                .setLastFragmentBeforeLoadingBoardDetails(FragmentType.TYPE_MY_PROFILE);
                                                                                        FragmentLoader
                                                                                                .loadAndPushBack(getActivity(), new AdsInBoardListFragment(board));
                                                                                    }
                                                                                },
                                                                                new TAction<Board>() {
                                                                                    @Override
                                                                                    public void execute(final Board board) {
                                                                                        FragmentLoader
                                                                                                .setLastFragmentBeforeLoadingBoardDetails(FragmentType.TYPE_MY_PROFILE);
                                                                                        // The chosen board is stored as the selected board
                                                                                        // before the ad editor is pushed.
                                                                                        RuntimeStatusManager
                                                                                                .setSelectedBoard(board);
                                                                                        FragmentLoader
                                                                                                .loadAndPushBack(getActivity(), new CreateOrEditAdFragment());
                                                                                    }
                                                                                });
                    // Marks the adapter editable so the edit action can open and close its rows.
                    adapter.setEditable(true);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(board_list != null && board_list.size() > 0) {
                                // Any exception, such as a null activity, ends the update early;
                                // the finally block still stops the progress bar on every path.
                                try {
                                    final ListView lv = (ListView) getActivity().findViewById(R.id.my_profile_boards_list_view);
                                    if (lv != null) {
                                        // As for ads, both branches install the adapter the same
                                        // way; only cached data (false) restores the scroll
                                        // position.
                                        if (shouldAnimate) {
                                            AnimAdapterUtil.setAnimAdapterWithPauseScroll(lv, adapter);
                                        } else {
                                            AnimAdapterUtil.setAnimAdapterWithPauseScroll(lv, adapter);
                                            if (isMe(curUser)) {
                                                // The saved top index is applied only when it is
                                                // below the board count, then cleared so later loads
                                                // start at the top.
                                                if (adapter.getCount() > MyProfileFragment.getLastListViewBoardsTopY()) {
                                                    lv.setSelectionFromTop(MyProfileFragment.getLastListViewBoardsTopY(), MyProfileFragment.getLastListViewBoardsOffsetY());
                                                    MyProfileFragment.clearLastListViewBoardsY();
                                                }
                                            } else {
                                                // Another user's profile reads and clears its saved
                                                // board position in the shared extra object.
                                                if (adapter.getCount() > MyProfileFragment.getOtherProfileFragmnetExtra().getLastListViewBoardsTopY()) {
                                                    lv.setSelectionFromTop(MyProfileFragment.getOtherProfileFragmnetExtra().getLastListViewBoardsTopY(), MyProfileFragment.getOtherProfileFragmnetExtra().getLastListViewBoardsOffsetY());
                                                    MyProfileFragment.getOtherProfileFragmnetExtra().clearLastListViewBoardsY();
                                                }
                                            }
                                        }

                                        // Replaced once boards are shown; it toggles only the ads
                                        // list view found in the activity and does nothing if that
                                        // view or its animated adapter is missing.
                                        editAction = new Action() {
                                            @Override
                                            public void execute() {
                                                if (getActivity() == null || getActivity().findViewById(R.id.my_profile_ads_list_view) == null) {
                                                    return;
                                                }
                                                ListView lv2 = (ListView) getActivity().findViewById(R.id.my_profile_ads_list_view);
                                                if (!(lv2.getAdapter() instanceof SwingBottomInAnimationAdapter)) {
                                                    return;
                                                }
                                                SwingBottomInAnimationAdapter animAdapter = (SwingBottomInAnimationAdapter) lv2.getAdapter();
                                                ((EditableItemAdapter) animAdapter.getDecoratedBaseAdapter()).openClose(lv2);
                                            }
                                        };
                                    }
                                } catch (Exception e) {
                                    return;
                                }finally {
                                    if (finalPb != null) {
                                        finalPb.stop();
                                    }
                                }
                            }else {
                                if(isMe(curUser)){
                                    showNoBoards(handler);
                                }else{
                                    showNoBoardsOfOtherUser(handler);
                                }
                            }
                        }
                    });
                }
            }
        };

        // Same rule as for ads: the signed-in user's boards are fetched unless isShouldReload() is
        // true and cachedBoards has items; another user's are fetched unless
        // isShouldLoadFromCache() is true and that user's cached boards have items.
        if(isMe(curUser) && (!MyProfileFragment.isShouldReload() || cachedBoards == null || cachedBoards.size() == 0) ||
           !isMe(curUser) && (!MyProfileFragment.getOtherProfileFragmnetExtra().isShouldLoadFromCache() ||
                              MyProfileFragment.getOtherProfileFragmnetExtra().getCachedBoards() == null ||
                              MyProfileFragment.getOtherProfileFragmnetExtra().getCachedBoards().size() == 0 )){
            // Sends the user, token and last known location; the success callback caches non-empty
            // results, and the failure callback shows the empty state without the create prompt.
            new UserControllerApi().getBoardsOfUser(curUser, LoginManager.getToken(getActivity()),
                                                    LocManager.getInstance().getLastLat(),
                                                    LocManager.getInstance().getLastLon(),
                                                    new TAction<List<Board>>() {
                                                        @Override
                                                        public void execute(List<Board> list) {
                                                            if (isMe(curUser)) {
                                                                if (list == null || list.size() == 0) {
                                                                    showNoBoards(handler);
                                                                } else {
                                                                    // Only non-empty results replace the static cache,
                                                                    // so an empty reply keeps earlier cached boards.
                                                                    cachedBoards = list;
                                                                    MyProfileFragment.setCacheEnabled();
                                                                }
                                                            } else {
                                                                if (list == null || list.size() == 0) {
                                                                    showNoBoardsOfOtherUser(handler);
                                                                } else {
                                                                    MyProfileFragment.getOtherProfileFragmnetExtra().setCachedBoards(list);
                                                                    MyProfileFragment.getOtherProfileFragmnetExtra().setShouldLoadFromCache(true);
                                                                }
                                                            }
                                                            goodAction.execute(list, true);
                                                        }
                                                    }, new TAction() {
                                @Override
                                public void execute(Object o) {
                                    showNoBoardsOfOtherUser(handler);
                                }
                            }
            );
        }else{
            if(isMe(curUser)){
                // Cached boards are passed without animation, which restores the saved scroll
                // position.
                goodAction.execute(cachedBoards, false);
            }else{
                goodAction.execute(MyProfileFragment.getOtherProfileFragmnetExtra().getCachedBoards(), false);
            }
        }

    }

    /**
     * Does nothing unless the empty layout and boards progress bar exist in this fragment's view.
     * The posted runnable checks getView() again because the view can be destroyed before it runs;
     * it then stops the progress bar and shows the create-a-board prompt and empty layout.
     */
    private void showNoBoards(Handler handler) {
        if(getView() == null || getView().findViewById(R.id.no_boards_layout) == null ||
                getView().findViewById(R.id.fragment_my_profile_boards_list_pb) == null){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                BoardzPB pb = (BoardzPB) getView().findViewById(R.id.fragment_my_profile_boards_list_pb);
                if (pb != null) {
                    pb.stop();
                }
                NullVerifier.setVisible(getView().findViewById(R.id.txt_create_a_boards));
                View view = getView().findViewById(R.id.no_boards_layout);
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Same as showNoBoards, except the create-a-board prompt is hidden, since the visitor does not
     * own these boards.
     */
    private void showNoBoardsOfOtherUser(Handler handler) {
        if(getView() == null || getView().findViewById(R.id.no_boards_layout) == null ||
                getView().findViewById(R.id.fragment_my_profile_boards_list_pb) == null){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                BoardzPB pb = (BoardzPB) getView().findViewById(R.id.fragment_my_profile_boards_list_pb);
                if (pb != null) {
                    pb.stop();
                }
                NullVerifier.setGone(getView().findViewById(R.id.txt_create_a_boards));
                View view = getView().findViewById(R.id.no_boards_layout);
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    /**
     * Ads version of the own-profile empty state: checks for the layout and ads progress bar, then
     * posts a runnable that stops the bar and shows the create-a-post prompt and empty layout.
     */
    private void showNoAds(Handler handler) {
        if(getView() == null || getView().findViewById(R.id.no_ads_layout) == null||
                getView().findViewById(R.id.fragment_my_profile_ads_list_pb) == null){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                BoardzPB pb = (BoardzPB) getView().findViewById(R.id.fragment_my_profile_ads_list_pb);
                if(pb != null)
                    pb.stop();
                NullVerifier.setVisible(getView().findViewById(R.id.txt_create_a_post));
                View view = getView().findViewById(R.id.no_ads_layout);
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Ads empty state for another user's profile; the create-a-post prompt is hidden instead of
     * shown.
     */
    private void showNoAdsOfOtherUser(Handler handler) {
        if(getView() == null || getView().findViewById(R.id.no_ads_layout) == null||
                getView().findViewById(R.id.fragment_my_profile_ads_list_pb) == null){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                BoardzPB pb = (BoardzPB) getView().findViewById(R.id.fragment_my_profile_ads_list_pb);
                if(pb != null) {
                    pb.stop();
                }
                NullVerifier.setGone(getView().findViewById(R.id.txt_create_a_post));
                View view = getView().findViewById(R.id.no_ads_layout);
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
