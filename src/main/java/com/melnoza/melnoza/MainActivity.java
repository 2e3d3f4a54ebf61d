/*
 * Hosts the app's main screen and its navigation. onCreate turns a view deep link into intent
 * extras and shows the terms dialog. It then either opens the linked ad or board through
 * loadFromExtra or falls back to the home screen. For signed-in users it fetches favorite boards,
 * favorite ads and blocked boards from the server and stores them, and on every launch it fetches
 * board categories for later screens. Bottom-bar taps and back presses go to FragmentLoader, each
 * throttled by a static timestamp. Lifecycle hooks start and stop location updates and Flurry
 * sessions, and reapply a stored language override on each resume.
 */
package com.melnoza.melnoza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.melnoza.melnoza.db.DBModelSync;
import com.melnoza.melnoza.db.models.LocationCache;
import com.melnoza.melnoza.dialogs.CreateNewBoardAdSelectionDialog;
import com.melnoza.melnoza.dialogs.DialogGenerator;
import com.melnoza.melnoza.dialogs.ErrorDialog;
import com.melnoza.melnoza.dialogs.SignInDialogDialog;
import com.melnoza.melnoza.dialogs.TosDialog;
import com.melnoza.melnoza.dialogs.TutorialDialog;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.AdsInBoardListFragment;
import com.melnoza.melnoza.fragments.CreateOrEditAdFragment;
import com.melnoza.melnoza.fragments.CreateOrEditBoardFragment;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.abs.BaseHomeFragment;
import com.melnoza.melnoza.fragments.home.FavoritesFragment;
import com.melnoza.melnoza.fragments.home.HomeFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.fragments.home.NoLocationFragment;
import com.melnoza.melnoza.fragments.home.SearchFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.LocManager;
import com.melnoza.melnoza.managers.data.FavoriteManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.BoardCategory;
import com.melnoza.melnoza.utils.ConcatTest;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.LocationGetter;
import com.melnoza.melnoza.utils.LocationStringGetter;
import com.melnoza.melnoza.utils.RLog;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {

    /**
     * Time in milliseconds of the last accepted tap on a bottom-bar button. It is static, so the
     * profile, favorites, home and search buttons share it and it outlives any one activity
     * instance.
     */
    public static long lastTimeNavigationButtonPressed = 0l;
    /**
     * A bar tap counts only when more than this many milliseconds have passed since
     * lastTimeNavigationButtonPressed. Taps at 1000 and 1650 are 650 apart, so the second is
     * dropped; a tap at 1701 would be accepted.
     */
    public static int MIN_NAVIGATION_BAR_BUTTON_INTERVAL = 700;//millis

    /**
     * Same scheme as the navigation timestamp but kept separately, so a back press and a bar tap
     * do not block each other.
     */
    public static long lastTimeBackPressed = 0l;
    public static int MIN_BACK_PRESSED_INTERVAL = 1000;//millis

    /**
     * ACTION_EXTRA carries BOARD_ACTION_KEY or AD_ACTION_KEY, and OBJECT_ID_EXTRA carries the int
     * id. onCreate writes these for deep links and loadFromExtra reads them.
     */
    public static String ACTION_EXTRA = "action_extra", OBJECT_ID_EXTRA = "object_id_extra";
    public static String BOARD_ACTION_KEY = "board_action_key", AD_ACTION_KEY = "ad_action_key";
    private Object categories;
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        String dir = Environment.getExternalStorageDirectory().getPath() + "/" + getPackageName() + "/";
        // Only the result code picks the toast; on RESULT_OK the message includes the URI returned
        // in the result intent.
        if (resultCode == RESULT_OK) {
            Toast.makeText(this, "Video saved to:\n" +
                            data.getData(), Toast.LENGTH_LONG).show();
        } else if (resultCode == RESULT_CANCELED) {
            Toast.makeText(this, "Video recording cancelled.",
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Failed to record video",
                    Toast.LENGTH_LONG).show();
        }

        // Runs after the toast whatever the result code was, and any exception it throws is only
        // printed.
        try {
            ConcatTest.test("/storage/emulated/0/DCIM/Camera/", dir + "fire.mp4", dir + "out.mp4", 1.0);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Integer objectIdToShow = null;
        Intent intent = getIntent();
        String action = intent.getAction();

        // deep links of the form .../boards/<id> or .../ads/<id>
        if (Intent.ACTION_VIEW.equals(action)) {
            // getPathSegments splits the URI path on slashes and drops empty pieces, so the
            // segment indexes below count from the first real path segment.
            List<String> segments = intent.getData().getPathSegments();
            try {
                // Only three-segment paths count, and the middle segment is compared
                // case-insensitively. The path /x/Boards/42 gives x, Boards, 42, so the id is 42
                // with BOARD_ACTION_KEY. The path /boards/42 has only two segments and sets
                // nothing.
                if (segments.size() == 3 && segments.get(1).toLowerCase().equals("boards")) {
                    objectIdToShow = Integer.parseInt(segments.get(2));
                    intent.putExtra(ACTION_EXTRA, BOARD_ACTION_KEY);
                } else if (segments.size() == 3 && segments.get(1).toLowerCase().equals("ads")) {
                    objectIdToShow = Integer.parseInt(segments.get(2));
                    intent.putExtra(ACTION_EXTRA, AD_ACTION_KEY);
                }
            } catch (NumberFormatException e) {
                // an id that is not a number leaves the extras unset, so home is shown
            }
        }

        // The id is stored as an int extra only when parsing succeeded; loadFromExtra reads it
        // back with 0 as the default.
        if(objectIdToShow!=null)
            intent.putExtra(OBJECT_ID_EXTRA, objectIdToShow);

        DBModelSync.getInstance().insertLocationCache(this, new LocationCache(1 , "4" , "555"));
        LocationCache locationCache = DBModelSync.getInstance().getLocationCache(this, 1);
        RLog.d("DataBase",locationCache.getShortAddr()+ " "+locationCache.getLongAddr()+ " "+DBModelSync.getInstance().hasLocationCache(this,1 )+
        DBModelSync.getInstance().hasLocationCache(this,3331));

        // The tutorial dialog is created only from the terms dialog's action, so it follows it.
        // getThis() supplies the activity because inside the anonymous Action, this refers to the
        // Action.
        new TosDialog(this, new Action() {
            @Override
            public void execute() {
                DialogGenerator.generate(getThis(), new TutorialDialog());
            }
        }).show();
        this.overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        // The layout is set before loadFromExtra or loadHome push any fragment.
        setContentView(R.layout.activity_main);

        if(!loadFromExtra()) {//loads the linked ad or board when the intent carries one
            loadHome(true);
        }

        // The three requests share one token and run independently. Each failure callback only
        // logs and stores nothing.
        if (LoginManager.isUserLogedIn(this)) {
            String inAppToken = LoginManager.getToken(this);
            // Favorite boards are requested with the last coordinates LocManager holds; location
            // updates are only started later, in onResume.
            new UserControllerApi().getFavoriteBoards(inAppToken, LocManager.getInstance().getLastLat(), LocManager.getInstance().getLastLon(), new TAction<List<Board>>() {
                @Override
                public void execute(List<Board> param) {
                    // Only board ids are kept, and the set collapses duplicates before
                    // FavoriteManager stores them.
                    Set<Long> favBoards = new HashSet<Long>();
                    for (Board board : param)
                        favBoards.add(board.getId());

                    FavoriteManager.storeBoardIds(MainActivity.this, favBoards);
                }
            }, new TAction() {
                @Override
                public void execute(Object param) {
                    RLog.d("DD", "DD");
                }
            });
            new UserControllerApi().getFavoriteAds(inAppToken, new TAction<List<Ad>>() {
                @Override
                public void execute(List<Ad> param) {
                    Set<Long> favAds = new HashSet<Long>();
                    for (Ad ad : param)
                        favAds.add(ad.getId());

                    FavoriteManager.storeAdsIds(MelnozaApplication.getContext(), favAds);
                }
            }, new TAction() {
                @Override
                public void execute(Object param) {
                    RLog.d("DD", "DD");
                }
            });
            // Blocked boards are kept through BoardControllerApi's static setter rather than
            // through FavoriteManager.
            new BoardControllerApi().getBlockedBoards(inAppToken, new TAction<List<Board>>() {
                @Override
                public void execute(List<Board> param) {
                    BoardControllerApi.setBlockedBoards(param);
                }
            }, new TAction() {
                @Override
                public void execute(Object param) {
                    RLog.d("DD", "DD");
                }
            });
        }
        // Runs whether or not the user is signed in; the saved list is what SelectCategoryActivity
        // later reads through LoginManager.
        getCategories();
    }
    MainActivity getThis(){
        return this;
    }

    public void onPlusClick(View view) {
        // Does nothing while the stored pushed-fragment string contains the class name of the ad
        // or board editor, so the chooser cannot open over an open editor.
        if (LoginManager.getPushedFragment(this) != null &&
                (LoginManager.getPushedFragment(this).contains(CreateOrEditAdFragment.class.getName()) || LoginManager.getPushedFragment(this).contains(CreateOrEditBoardFragment.class.getName()))){
            return;
        }
        // A signed-in user gets a chooser whose first action opens the board editor and whose
        // second opens the ad editor; anyone else gets the sign-in dialog.
        if(LoginManager.isUserLogedIn(this)) {
            new CreateNewBoardAdSelectionDialog(this, new Action() {
                @Override
                public void execute() {
                    FragmentLoader.loadAndPushBack(getThis(), new CreateOrEditBoardFragment());
                }
            }, new Action() {
                @Override
                public void execute() {
                    FragmentLoader.loadAndPushBack(getThis(), new CreateOrEditAdFragment());
                }
            }).show();
        }
        else {
            new SignInDialogDialog(this).show();
        }
    }

    public void onMyProfileClick(View view) {
        // The timestamp is updated after either branch, so a tap that only opens the sign-in
        // dialog still blocks bar taps for the next 700 ms.
        if (new Date().getTime() - lastTimeNavigationButtonPressed > MIN_NAVIGATION_BAR_BUTTON_INTERVAL){
            if(LoginManager.isUserLogedIn(this))
                loadProfile();
            else
                new SignInDialogDialog(this).show();
            lastTimeNavigationButtonPressed = new Date().getTime();
        }
    }

    public void onFavoritesClick(View view) {
        if (new Date().getTime() - lastTimeNavigationButtonPressed > MIN_NAVIGATION_BAR_BUTTON_INTERVAL) {
            // Here the timestamp is set before loading, while home and search set it after; in
            // every case the next tap must come more than 700 ms later.
            lastTimeNavigationButtonPressed = new Date().getTime();
            loadFavorites();
        }
    }

    public void onHomeClick(View view) {
        if (new Date().getTime() - lastTimeNavigationButtonPressed > MIN_NAVIGATION_BAR_BUTTON_INTERVAL){
            loadHome();
            lastTimeNavigationButtonPressed = new Date().getTime();
        }
    }

    public void onSearchClick(View view) {
        if (new Date().getTime() - lastTimeNavigationButtonPressed > MIN_NAVIGATION_BAR_BUTTON_INTERVAL) {
            loadSearch();
            lastTimeNavigationButtonPressed = new Date().getTime();
        }
    }

    @Override
    public void onBackPressed() {
        // Presses within 1000 ms of the last accepted one are ignored; FragmentLoader decides what
        // going back does.
        if (new Date().getTime() - lastTimeBackPressed > MIN_BACK_PRESSED_INTERVAL){
            FragmentLoader.performBackLogic(this);
            lastTimeBackPressed = new Date().getTime();
        }
    }

    public void loadProfile() {
        // Unlike loadFavorites, the back stack is first initialised with home before the profile
        // fragment is pushed.
        FragmentLoader.initBackStackWithHome();
        FragmentLoader.loadAndPushBack(this, MyProfileFragment.getMyProfileInstance());
    }

    public void loadFavorites(){
        FragmentLoader.loadAndPushBack(this, FavoritesFragment.getInstance());
    }

    public void loadHome() {
        loadHome(false);
    }

    /**
     * Home is recorded as the last home-level fragment before the location check, so it stays
     * recorded even when NoLocationFragment is shown instead. If home is already current, it is
     * refreshed rather than pushed a second time.
     */
    private void loadHome(boolean first) {
        HomeFragment newHomeFragment = HomeFragment.getInstance();
        FragmentLoader.setLastHomeLevelFragmentLoaded(newHomeFragment.getFragmentType());
        if(checkLocation()) {
            if (FragmentLoader.getCurFragment() instanceof HomeFragment) {
                ((HomeFragment) FragmentLoader.getCurFragment()).refresh();
            } else {
                FragmentLoader.loadAndPushBack(this, newHomeFragment);
            }
        }else
            loadNoLocationFragment();
    }

    private void loadNoLocationFragment(){
        FragmentLoader.loadAndPushBack(this, new NoLocationFragment());
    }

    private boolean checkLocation() {
        // True when either the GPS or the network provider is enabled in settings; it does not
        // wait for or check an actual fix.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
    }

    public void loadSearch() {
        SearchFragment searchFragment = new SearchFragment();
        // Search is recorded as the last home-level fragment before the deferred navigation runs.
        FragmentLoader.setLastHomeLevelFragmentLoaded(searchFragment.getFragmentType());
        BaseHomeFragment.executePreventHomeLoadBlock(new Action() {
            @Override
            public void execute() {
                // With flag 0, popBackStack removes the entries above the newest one named after
                // HomeFragment and keeps that entry, so search sits directly on top of home. If no
                // such entry exists, nothing is popped.
                getFragmentManager().popBackStack(HomeFragment.class.getName(), 0);
                FragmentLoader.loadAndPushBack(MainActivity.this, searchFragment);
            }
        });
    }

    public void TESt(View v){
    }

    private void validateFields(Action successCompletion) {
        Class<?> cls = this.getClass();
        Field[] fields = cls.getDeclaredFields();

        //loop over fields
        for(Field f : fields){
            try {
                if(f.get(this) == null)
                    successCompletion.execute();
            } catch (IllegalAccessException e) {}
        }
    }

    /**
     * Returns true when the intent has ACTION_EXTRA and no lookup failure has been flagged by the
     * time the flag is checked; onCreate then skips loading home. Lookups answer through
     * callbacks. On success the code switches to the UI thread, runs initBackStackWithHomeDouble,
     * then sets and pushes the detail fragment. On failure it loads home and shows an error
     * dialog.
     */
    public boolean loadFromExtra() {


        final Action pushHomeToStartOfStack = new Action() {
            @Override
            public void execute() {
                FragmentLoader.initBackStackWithHomeDouble();
            }
        };
        boolean intentIntercepted = false;
        Intent intent = getIntent();
        if (intent.hasExtra(MainActivity.ACTION_EXTRA)) {
            String actionExtra = intent.getStringExtra(MainActivity.ACTION_EXTRA);
            // A missing id extra becomes 0, and that value is sent to the server unchanged.
            final Long objectId = new Long(intent.getIntExtra(MainActivity.OBJECT_ID_EXTRA, 0));
            RLog.d("INTENTINTENT", "-----------------");
            RLog.d("INTENTINTENT", "--->" + actionExtra);
            RLog.d("INTENTINTENT", "--->" + objectId);

            // A one-element array lets the anonymous failure callbacks change the flag, since they
            // may only capture effectively final locals.
            final boolean[] isBadExtra = {false};


            if (actionExtra.equals(MainActivity.AD_ACTION_KEY)) {
                new AdControllerApi().getAdById(objectId, new TAction<Ad>() {
                    @Override
                    public void execute(final Ad ad) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pushHomeToStartOfStack.execute();
                                BaseAppFragment toLoad = new AdDetailsFragment(ad);
                                // The fragment is recorded as current before it is pushed.
                                FragmentLoader.setCurFragment(toLoad);
                                FragmentLoader.loadAndPushBack(MainActivity.this, toLoad);
                            }
                        });
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String param) {
                        // The flag is set on the callback's own thread before switching to the UI
                        // thread.
                        isBadExtra[0] = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadHome(true);
                                new ErrorDialog(MainActivity.this, getString(R.string.no_ad_found)).show();
                            }
                        });
                    }
                });
            } else if (actionExtra.equals(MainActivity.BOARD_ACTION_KEY)) {

                new BoardControllerApi().getBoardById(objectId, new TAction<Board>() {
                    @Override
                    public void execute(final Board board) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pushHomeToStartOfStack.execute();
                                BaseAppFragment toLoad = new AdsInBoardListFragment(board);
                                FragmentLoader.setCurFragment(toLoad);
                                FragmentLoader.loadAndPushBack(MainActivity.this, toLoad);
                            }
                        });
                    }
                }, new TAction() {
                    @Override
                    public void execute(Object param) {
                        isBadExtra[0] = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadHome(true);
                                new ErrorDialog(MainActivity.this, getString(R.string.no_board_found)).show();
                            }
                        });
                    }
                });
            }

            // Read right after the requests are issued, so it sees a failure only if that failure
            // callback has already run by this point.
            if (!isBadExtra[0]) {

                // Starts a location fetch; once a location arrives, a short address string is
                // resolved and kept in LocationGetter.lastShortAddress.
                new LocationGetter().get(MainActivity.this, new LocationGetter.LocationAction() {
                    @Override
                    public void execute(double lat , double lon) {
                        LocationStringGetter.getMyShortLocationString(new TAction<String>() {
                            @Override
                            public void execute(String param) {
                                LocationGetter.lastShortAddress = param;
                            }
                        });
                    }
                });
                intentIntercepted = true;
            }
        }

        return intentIntercepted;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates run only between onResume and onPause, which stops them.
        LocManager.startUpdates(this);
        // The language override is reapplied on every resume, not only at creation.
        changeLanguage();
        RLog.d("systemLanguage" , Locale.getDefault().getLanguage());
    }


    @Override
    protected void onStop() {
        // The Flurry session is closed before the superclass stop, mirroring onStart, which opens
        // it before the superclass start.
        FlurryManager.endSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Flurry's own logging is turned off before the session starts.
        FlurryAgent.setLogEnabled(false);
        FlurryManager.startSession(this);
        super.onStart();
    }

    private void changeLanguage() {
        String systemLanguage = Locale.getDefault().getLanguage();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored override wins; without one, the system language is used and then saved. With
        // system language de and no stored value, de is stored, and later runs keep de even if the
        // system language changes.
        String language = prefs.getString("locale_override", systemLanguage);
        // commit writes synchronously, so the value is on disk before the locale is applied.
        prefs.edit().putString("locale_override", language).commit();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Replaces the resource configuration with a new one that sets only the locale.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    protected void onPause() {
        LocManager.stopUpdates(this);
        super.onPause();
    }

    public void getCategories(){
        // On success the list is saved through LoginManager; the failure callback is empty, so a
        // failed fetch changes nothing.
        new BoardControllerApi().getCategories(new TAction<List<BoardCategory>>() {
            @Override
            public void execute(List<BoardCategory> param) {
                LoginManager.saveCategories(param);
            }
        }, new TAction<String>() {
            @Override
            public void execute(String param) {

            }
        });
    }
}
