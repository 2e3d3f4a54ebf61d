/*
 * Signs the user in, either through Facebook or with an email, name and password entered in the
 * dialog. The Facebook path registers a login action on FacebookActivity and starts it; the email
 * path first swaps the button layout for the form with a scale animation and then checks the
 * fields. Both paths show a progress dialog, call UserControllerApi.signIn with the device token
 * and a Facebook flag, store the returned token and user details through LoginManager, log a login
 * event, and then upload local favorites with syncFavorites. A failure shows a toast and closes
 * the dialog. UI work in the callbacks is posted to the dialog's thread.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melnoza.melnoza.FacebookActivity;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.FavoriteManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.User;

/**
 * The implementation of the sign in dialog
 */
public class SignInDialogDialog extends TransparentDialog {

    /**
     * standard dialog
     * used to present a progress dialog
     */
    final ProgressDialog pd = new ProgressDialog(getContext());

    /**
     * The context must be an Activity, because the callbacks cast it to Activity to store values
     * and to run on its UI thread.
     */
    public SignInDialogDialog(final Context activity) {
        super(activity);

        pd.setTitle("Signing in...");
        setContentView(R.layout.dialog_sign_in);

        // Created on the thread that builds the dialog; the Facebook callbacks post their UI work
        // through it.
        final Handler handler = new Handler();


        findViewById(R.id.dialog_sign_in_fb_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * Facebook Sign in
                 */

                Intent intent = new Intent(getContext(), FacebookActivity.class);
                intent.putExtra(FacebookActivity.COMMAND_EXTRA, FacebookActivity.COMMAND_LOGIN);
                // Registered before FacebookActivity is started, so the login result has a
                // receiver; the action gets the Facebook user's details.
                FacebookActivity.setLoginAction(new TAction<User>() {
                    @Override
                    public void execute(final User param) {
                        SignInDialogDialog.this.pd.show();

                        // The true flag marks a Facebook sign-in; the inAppToken returned on
                        // success is the token stored afterwards.
                        UserControllerApi controllerApi = new UserControllerApi();

                        //sign in with userName, name, password, deviceToken and isFacebook - callback
                        controllerApi.signIn(param.getUserName(),
                                param.getName(), param.getPassword(), LoginManager.getDeviceToken(getContext()),true, new TAction<String>() {
                                    @Override
                                    public void execute(final String inAppToken) {
                                        /**
                                         * runs the content of post on the thread the dialog was created on.
                                         */
                                        handler.post(new Runnable() {
                                            /**
                                             * occurs when user success at Sign in
                                             */
                                            @Override
                                            public void run() {
                                                // Hides the progress dialog, then stores token, user
                                                // name, name and the Facebook flag. syncFavorites
                                                // runs last because it reads the stored token.
                                                SignInDialogDialog.this.pd.hide();
                                                LoginManager.storeToken((Activity) activity, inAppToken);
                                                LoginManager.storeUserName((Activity) activity, param.getUserName());
                                                LoginManager.storeName((Activity) activity, param.getName());
                                                LoginManager.storeIsFacebook((Activity) activity, true);
                                                FlurryManager.sendLoginEvent("Facebook");
                                                syncFavorites();
                                            }
                                        });
                                        SignInDialogDialog.this.dismiss();

                                    }

                                }, new TAction<String>() {
                                    @Override
                                    public void execute(final String param) {
                                        /**
                                         * runs the content of post on the thread the dialog was created on.
                                         */
                                        handler.post(new Runnable() {
                                            @Override
                                        /**
                                         * occurs when user failed at Sign in
                                         */
                                            public void run() {
                                                // A failed sign-in closes the dialog, so the user
                                                // has to open it again to retry.
                                                Toast.makeText(getContext(), "An error occurred...", Toast.LENGTH_LONG).show();
                                                SignInDialogDialog.this.pd.hide();
                                                SignInDialogDialog.this.dismiss();
                                            }
                                        });
                                    }
                                });
                    }
                });
                getContext().startActivity(intent);
            }
        });


        findViewById(R.id.dialog_sign_in_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            /**
             * occurs when user selects Email Sign in slot.
             */
            public void onClick(View view) {


                final LinearLayout signInMethodLayout = ((LinearLayout) findViewById(R.id.dialog_sign_in_method_Select));
                final LinearLayout signInWithEmailLayout = (LinearLayout) findViewById(R.id.dialog_sign_in_sign_in_with_email_layout);
                // Shrinks the method buttons from full size to nothing around their centre over
                // 1000 ms, while the email form is made visible and grows from nothing.
                // setFillAfter keeps each end state after the animation finishes.
                Animation out = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                out.setDuration(1000);
                out.setFillAfter(true);
                signInMethodLayout.startAnimation(out);
                signInWithEmailLayout.setVisibility(View.VISIBLE);
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    /**
                     * occurs when animation is starting.
                     */
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    /**
                     * occurs when animation is over. removes signInMethodLayout from the layout.
                     */
                    public void onAnimationEnd(Animation animation) {
                        // When the shrink ends the buttons are set to GONE, so they stop taking
                        // space and the email form takes their place.
                        signInMethodLayout.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                });
                // The reverse scale, from 0 to 1 around the centre, on the email form.
                Animation in = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                in.setDuration(1000);
                in.setFillAfter(true);
                signInWithEmailLayout.startAnimation(in);

            }
        });

        /**
         * Email sign in
         */
        findViewById(R.id.dialog_sign_in_email__perform_sign_in_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                final Handler handler = new Handler();
                final EditText editUserName = (EditText) findViewById(R.id.dialog_sign_in_email);
                final EditText editName = (EditText) findViewById(R.id.dialog_sign_in_name);
                final EditText editPassword = (EditText) findViewById(R.id.dialog_sign_in_password);

                // The checks run in order: email format, then a non-empty name, then a non-empty
                // password. The first failure focuses that field, opens the keyboard, shows a
                // centred toast and stops. Example: a valid email with an empty name focuses the
                // name field and shows "please enter your name".
                if (!Patterns.EMAIL_ADDRESS.matcher(editUserName.getText().toString()).matches()) {
                    editUserName.requestFocus();
                    // Selects the bad address, so typing replaces it.
                    editUserName.selectAll();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editUserName, InputMethodManager.SHOW_FORCED);
                    Toast toast = Toast.makeText(getContext(), "please enter valid email address", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (editName.getText().toString().isEmpty()) {
                    editName.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editName, InputMethodManager.SHOW_FORCED);
                    Toast toast = Toast.makeText(getContext(), "please enter your name", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (editPassword.getText().toString().isEmpty()) {
                    editPassword.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editPassword, InputMethodManager.SHOW_FORCED);
                    Toast toast = Toast.makeText(getContext(), "please enter your password", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {

                    SignInDialogDialog.this.pd.show();
                    // The false flag marks an email sign-in; the progress dialog is already
                    // showing.
                    UserControllerApi controllerApi = new UserControllerApi();

                    //signIn with userName, Name, Password, deviceToken and isFacebook - callback
                    controllerApi.signIn(editUserName.getText().toString(),
                            editName.getText().toString(), editPassword.getText().toString(), LoginManager.getDeviceToken((Activity) activity),false, new TAction<String>() {
                                @Override
                                public void execute(final String param) {
                                     // if Sign in Ok
                                    LoginManager.storeToken((Activity) activity, param);
                                    // Stores the token, the typed name and the Facebook flag as
                                    // false, logs the event, and then syncs favorites, which needs
                                    // the stored token. This storage runs directly in the
                                    // callback; only hiding and dismissing are moved to the UI
                                    // thread.
                                    LoginManager.storeName((Activity) activity, editName.getText().toString());
                                    LoginManager.storeIsFacebook(activity, false);
                                    FlurryManager.sendLoginEvent("Email");
                                    //run server favorites upload
                                    syncFavorites();
                                    // The progress dialog is hidden and the dialog dismissed only
                                    // through the activity's UI thread.
                                    if (activity != null)
                                        ((Activity) activity).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SignInDialogDialog.this.pd.hide();
                                                SignInDialogDialog.this.dismiss();

                                            }
                                        });
                                }

                            }, new TAction<String>() {
                                @Override
                                public void execute(final String param) {
                                    /**
                                     * occurs when user failed at Sign in
                                     */
                                    if (activity != null)
                                        ((Activity) activity).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The failure toast, hide and dismiss likewise run
                                                // through runOnUiThread.
                                                Toast.makeText(activity, "An error occurred...", Toast.LENGTH_LONG).show();
                                                SignInDialogDialog.this.pd.hide();
                                                SignInDialogDialog.this.dismiss();
                                            }
                                        });
                                }
                            });
                }
            }


        });

    }

    /**
     * Uploads the locally kept favorite board ids and ad ids with the stored login token. Both
     * result callbacks are empty, so success and failure alike are ignored. It must run after
     * storeToken, because the token is read here.
     */
    public void syncFavorites() {
        UserControllerApi controllerApi = new UserControllerApi();
        controllerApi.uploadFavoriteCollection(LoginManager.getToken(getContext()), FavoriteManager.getBoardIds(getContext()), FavoriteManager.getAdIds(getContext()), new Action() {
            @Override
            public void execute() {

            }
        }, new Action() {
            @Override
            public void execute() {

            }
        });

    }

}
