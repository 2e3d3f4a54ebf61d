/*
 * Runs the app's launch screen. It applies a saved language, registers GCM in the background and
 * asks UserControllerApi for a version check, and only then builds any UI. It then either forwards
 * straight to MainActivity, or shows an animated splash with a choice of sign-in methods. Email
 * and Facebook sign-in both call UserControllerApi.signIn, store the returned token and open
 * MainActivity. screenType, changed only at the end of panel animations, decides what the shared
 * skip button and the back key do. Server and timer callbacks reach the views through the main
 * thread, by handler.post or runOnUiThread.
 */
package com.melnoza.melnoza;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melnoza.melnoza.dialogs.ErrorDialog;
import com.melnoza.melnoza.dialogs.UpdateDialog;
import com.melnoza.melnoza.gcm.GCMController;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.interfacewrappers.AnimationEndMainThreadPerformer;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.ConnectionUtil;
import com.flurry.android.FlurryAgent;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

    /**
     * Assigned only in the splash branch of actionIfVersionIsOk; they stay null when the activity
     * forwards to MainActivity or shows the update dialog.
     */
    private LinearLayout logoLayout;
    private LinearLayout signInMethodLayout;
    private LinearLayout signInWithEmailLayout;

    /**
     * Set to BY_EMAIL only when the method panel finishes shrinking in onSignInWithEmailClick, and
     * back to HOME only when it finishes growing in onBackPressed.
     */
    private ScreenType screenType = ScreenType.HOME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlurryManager.sendTimedViewEvent(this, null);

        // Created on the main thread in onCreate, so runnables posted to it from the API callbacks
        // run on the main thread and may touch views.
        final Handler handler = new Handler();
        GCMController.registerInBackground(this);

        // Runs before setContentView, which happens later in actionIfVersionIsOk, so the layout is
        // inflated with the overridden locale.
        changeLanguage();

        // Version check; results are posted to the main thread, a failed check continues as if the version is ok
        new UserControllerApi().getVersionCheck(new TAction<Boolean>() {
            @Override
            public void execute(final Boolean versionOk) {

                if (versionOk) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            actionIfVersionIsOk();
                        }
                    });
                } else {
                    // When the version is rejected, setContentView is never called, so the only UI
                    // is the update dialog.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UpdateDialog dialog = new UpdateDialog(SplashActivity.this);
                            dialog.show();
                        }
                    });
                }

            }
        }, new TAction() {
            @Override
            public void execute(Object data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        actionIfVersionIsOk();
                    }
                });
            }
        });
    }

    /**
     * Inflates the splash layout and routes the user. If a token is stored or the splash was
     * already seen, all extras are forwarded to MainActivity. Otherwise an incoming action extra
     * is forwarded, or the animated sign-in choice is shown.
     */
    private void actionIfVersionIsOk() {
        setContentView(R.layout.activity_splash);

        if (LoginManager.getToken(this) == null && !LoginManager.seenSplashScreen(this)) {

            Intent intent = getIntent();

            // The object id defaults to 0 when only the action extra is present; both values are
            // copied into a new MainActivity intent.
            if (intent.hasExtra(MainActivity.ACTION_EXTRA)) {
                String actionExtra = intent.getStringExtra(MainActivity.ACTION_EXTRA);
                int objectIdInt = intent.getIntExtra(MainActivity.OBJECT_ID_EXTRA, 0);

                Intent redIntent = new Intent(this, MainActivity.class);

                redIntent.putExtra(MainActivity.ACTION_EXTRA, actionExtra);
                redIntent.putExtra(MainActivity.OBJECT_ID_EXTRA, objectIdInt);

                startActivity(redIntent);

                // The process is terminated right after startActivity is requested, so nothing
                // below runs in this branch.
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {

                ImageView imSpinner = (ImageView) findViewById(R.id.splash_o_spinner);
                logoLayout = (LinearLayout) findViewById(R.id.splash_logo_layout);
                signInMethodLayout = (LinearLayout) findViewById(R.id.splash_select_sign_in_method_layout);
                signInWithEmailLayout = (LinearLayout) findViewById(R.id.splash_sign_in_with_email_layout);

                //Create animation for the spinner
                final Animation rotation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                                                         Animation.RELATIVE_TO_SELF, 0.5f);
                rotation.setDuration(1000);
                rotation.setRepeatCount(Animation.INFINITE);
                rotation.setRepeatMode(Animation.RESTART);
                rotation.setInterpolator(new LinearInterpolator());

                if (imSpinner != null && rotation != null) {
                    //Start animation
                    imSpinner.startAnimation(rotation);
                }

                // The task fires once after 1000 ms on the Timer's own thread, which is why the
                // view work inside is wrapped in runOnUiThread.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Move logo to top of screen
                                ObjectAnimator translate = ObjectAnimator.ofFloat(
                                        logoLayout, "y",
                                        logoLayout.getY(),
                                        logoLayout.getY() - getResources().getDimension(R.dimen.splash_screen_logo_final_y_offser));
                                translate.setDuration(2000);
                                translate.setInterpolator(new OvershootInterpolator());
                                translate.start();

                                // Made visible before its scale-in, which grows it from nothing to
                                // full size around its centre.
                                signInMethodLayout.setVisibility(View.VISIBLE);

                                //Setting up entry animation
                                Animation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                scale.setDuration(1000);
                                scale.setFillAfter(true); // Tell it to persist after the animation ends

                                signInMethodLayout.startAnimation(scale);

                            }
                        });

                    }
                }, 1000);

                // Checked right after the timer is scheduled, without waiting for it; the dialog
                // only informs and does not stop the animations.
                if (!ConnectionUtil.isConnected(this)) {
                    final ErrorDialog errorDialog = new ErrorDialog(this, getString(R.string.internet_connection_is_not_available));
                    errorDialog.show();
                }
            }
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // Copies the launch intent's extras so MainActivity receives the same data.
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
        }
    }

    /**
     * One button serves two roles: on HOME it skips sign-in, and on BY_EMAIL, after
     * onSignInWithEmailClick relabels it, it submits the email form.
     */
    public void onBtnSkipClick(View view) {

        if (screenType == ScreenType.HOME) {
            // Recording the splash as seen makes the check in actionIfVersionIsOk send later
            // launches straight to MainActivity.
            LoginManager.setSeenSplashScreen(this);
            LoginManager.storeIsFacebook(this, false);

            FlurryManager.sendLoginEvent("Skip");

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else if (screenType == ScreenType.BY_EMAIL) {

            // The progress bar is shown before validation and hidden again on each failing path.
            findViewById(R.id.splash_pb).setVisibility(View.VISIBLE);

            final EditText editUserName = (EditText) findViewById(R.id.sign_in_email);
            final EditText editName = (EditText) findViewById(R.id.sign_in_name);
            EditText editPassword = (EditText) findViewById(R.id.sign_in_password);

            if ((editUserName.getText().toString() != null && !editUserName.getText().toString().isEmpty() && !editUserName.getText().toString().matches("^[a-zA-Z0-9._-]+@[a-zA-Z0-9][a-zA-Z0-9.-]*[a-zA-Z0-9]\\.[a-zA-Z]{2,4}$"))
                    || (editUserName.getText().toString() != null && editUserName.getText().toString().isEmpty())) {
                findViewById(R.id.splash_pb).setVisibility(View.GONE);
                ErrorDialog dialog = new ErrorDialog(this, "Email is not valid");
                dialog.show();
            } else if ((editName.getText().toString() != null && editName.getText().toString().isEmpty())) {
                findViewById(R.id.splash_pb).setVisibility(View.GONE);
                ErrorDialog dialog = new ErrorDialog(this, "Name is not valid");
                dialog.show();
            } else {
                // The false flag distinguishes this email sign-in from the Facebook path, which
                // passes true.
                new UserControllerApi().signIn(editUserName.getText().toString(), editName.getText().toString(), editPassword.getText().toString(), LoginManager.getDeviceToken(this), false, new TAction<String>() {
                    @Override
                    public void execute(final String inAppToken) {
                        SplashActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                                startActivity(mainIntent);

                                LoginManager.storeToken(SplashActivity.this, inAppToken);
                                // The name is read from the field when the response arrives, not
                                // when the request was sent.
                                LoginManager.storeName(SplashActivity.this, editName.getText().toString());
                                LoginManager.storeIsFacebook(SplashActivity.this, false);

                                FlurryManager.sendLoginEvent("Email");

                                finish();
                            }
                        });
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String data) {
                        SplashActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the error text is not shown. The form stays on
                                // BY_EMAIL, so the user can correct it and press the button again.
                                findViewById(R.id.splash_pb).setVisibility(View.GONE);
                                Toast.makeText(SplashActivity.this, "An error occurred...", Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                });
            }
        }
    }

    /**
     * The method panel shrinks while the email panel grows, both over 1000 ms. screenType changes
     * only when the shrink ends, so a button press during the animation still acts as the HOME
     * skip.
     */
    public void onSignInWithEmailClick(View view) {

        Animation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(1000);
        scale.setFillAfter(true); // Tell it to persist after the animation ends
        scale.setInterpolator(new OvershootInterpolator());

        signInMethodLayout.startAnimation(scale);
        signInWithEmailLayout.setVisibility(View.VISIBLE);

        // When the shrink finishes, this action hides the method panel, relabels the shared button
        // for sign-in and switches screenType.
        scale.setAnimationListener(new AnimationEndMainThreadPerformer(this, new Action() {
            @Override
            public void execute() {
                // Fill-after leaves the panel drawn at zero scale; GONE also frees its layout
                // space.
                signInMethodLayout.setVisibility(View.GONE);
                ((Button)findViewById(R.id.splash_btn_skip)).setText(getString(R.string.SplashActivity_sign_in_btn));

                screenType = ScreenType.BY_EMAIL;
            }
        }));

        // The variable is reused for the email panel's grow animation, which runs alongside the
        // shrink above.
        scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(1000);
        scale.setFillAfter(true); // Tell it to persist after the animation ends
        scale.setInterpolator(new OvershootInterpolator());
        signInWithEmailLayout.startAnimation(scale);
    }

    /**
     * Shows progress and opens FacebookActivity with the login command. The sign-in callback is
     * handed to FacebookActivity before it is started. onResume hides the progress bar whenever
     * this activity comes back to the foreground.
     */
    public void onFacebookConnect(View view) {
        findViewById(R.id.splash_pb).setVisibility(View.VISIBLE);

        Intent intent = new Intent(this, FacebookActivity.class);
        intent.putExtra(FacebookActivity.COMMAND_EXTRA, FacebookActivity.COMMAND_LOGIN);

        FacebookActivity.setLoginAction(new TAction<User>() {
            @Override
            public void execute(final User user) {

                // The user name, name and password come from the User handed to the callback, and
                // the true flag marks the Facebook route.
                new UserControllerApi().signIn(user.getUserName(), user.getName(), user.getPassword(), LoginManager.getDeviceToken(SplashActivity.this), true, new TAction<String>() {
                    @Override
                    public void execute(final String inAppToken) {

                        SplashActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                                startActivity(mainIntent);

                                LoginManager.storeToken(SplashActivity.this, inAppToken);
                                // Unlike the email path, the Facebook path also stores the user
                                // name.
                                LoginManager.storeUserName(SplashActivity.this, user.getUserName());
                                LoginManager.storeName(SplashActivity.this, user.getName());
                                LoginManager.storeIsFacebook(SplashActivity.this, true);

                                FlurryManager.sendLoginEvent("Facebook");

                                finish();
                            }
                        });
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String error) {

                        SplashActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.splash_pb).setVisibility(View.GONE);
                                Toast.makeText(SplashActivity.this, "An error occurred...", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });

        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Reverses onSignInWithEmailClick: the method panel grows back while the email form
        // shrinks away. On HOME the default back behaviour applies.
        if (screenType == ScreenType.BY_EMAIL) {

            Animation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(1000);
            scale.setFillAfter(true); // Tell it to persist after the animation ends
            signInMethodLayout.startAnimation(scale);
            signInMethodLayout.setVisibility(View.VISIBLE);

            scale.setAnimationListener(new AnimationEndMainThreadPerformer(this, new Action() {
                @Override
                public void execute() {
                    ((Button)findViewById(R.id.splash_btn_skip)).setText(getString(R.string.SplashActivity_skip_btn));
                    // Only once the method panel has fully grown back do the button label and
                    // screenType return to HOME.
                    screenType = ScreenType.HOME;
                }
            }));

            scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(1000);
            scale.setFillAfter(true); // Tell it to persist after the animation ends

            scale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the fill-after transform before hiding keeps the form from
                    // reappearing at zero scale the next time it is shown and animated.
                    signInWithEmailLayout.clearAnimation();
                    signInWithEmailLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            signInWithEmailLayout.startAnimation(scale);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // splash_pb exists only after activity_splash is set. Before the version check completes,
        // or when the update dialog was shown, findViewById returns null.
        if (findViewById(R.id.splash_pb) != null) {
            findViewById(R.id.splash_pb).setVisibility(View.GONE);
        }
    }

    /**
     * Reads locale_override, defaulting to the device language, and writes it back so the first
     * run pins that language. For example, a first launch on a "de" device stores "de", and later
     * launches keep "de" even if the device switches to "en".
     */
    private void changeLanguage() {
        String phoneDefaultLanguage = Locale.getDefault().getLanguage();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = prefs.getString("locale_override", phoneDefaultLanguage);
        // commit writes synchronously, so the stored value is in place before the locale is
        // applied below.
        prefs.edit().putString("locale_override", lang).commit();

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    protected void onStop() {
        // The Flurry session ends before super.onStop, mirroring onStart, which starts it before
        // super.onStart.
        FlurryManager.endSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // configure Flurry
        FlurryAgent.setLogEnabled(false);
        // init Flurry
        FlurryManager.startSession(this);
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * HOME is the sign-in method choice; BY_EMAIL is the email form.
     */
    private enum ScreenType {
        HOME,
        BY_EMAIL
    }
}
