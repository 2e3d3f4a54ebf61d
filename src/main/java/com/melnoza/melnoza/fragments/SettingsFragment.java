/*
 * Builds the settings screen in onCreateView: it turns the action bar's right button into save,
 * wires the page rows and the mail row, and shows the stored language on the picker. It then
 * starts two server reads whose answers fill the contact fields and the notification box when they
 * return. save writes the language preference at once, then sends the edited values with the login
 * token behind a progress dialog. Success runs the back logic; failure shows an error dialog. save
 * and textOf read the view directly, so it must exist when they run.
 */
package com.melnoza.melnoza.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melnoza.melnoza.HtmlActivity;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.cutom_controls.SlidingLanguagePicker;
import com.melnoza.melnoza.dialogs.ErrorDialog;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.ActionBarSetter;
import com.melnoza.melnoza.utils.FragmentLoader;

/**
 * Settings screen, opened from the own profile. Phone, email, website and the notifications flag
 * are kept on the server; the language is kept in the "locale_override" preference, which
 * MainActivity applies when it resumes. The page rows open HtmlActivity.
 */
public class SettingsFragment extends BaseAppFragment {

    /**
     * Created once per view in onCreateView, shown by save and dismissed by whichever of the two
     * updateMe callbacks runs.
     */
    private ProgressDialog pd;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.TYPE_SETTINGS;
    }

    @Override
    public View getRootView() {
        // Relies on getView, so it is only valid between onCreateView and the destruction of the
        // view.
        return getView().findViewById(R.id.settings_main);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        pd = new ProgressDialog(view.getContext());

        FlurryManager.sendTimedViewEvent(this, null);

        ActionBarSetter.setEditActionBarWithText(getActivity(), getResources().getString(R.string.settings_fragmnet_txt_header));

        // Looked up in the action bar's custom view only after the header is set on the line
        // above, then relabelled as the save button.
        TextView saveBtn = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right);
        saveBtn.setText(R.string.settings_save_txt);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // "iw" shows Hebrew; any other stored language shows English.
        String language = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("locale_override", "en");
        ((SlidingLanguagePicker) view.findViewById(R.id.language_picker)).setSelectedToUi(language.equals("iw") ? 1 : 0);

        setPageRow(view, R.id.help_layout, HtmlActivity.HELP, R.string.settings_fragment_txt_help);
        setPageRow(view, R.id.tos_layout, HtmlActivity.TOS, R.string.settings_fragment_txt_tos);
        setPageRow(view, R.id.pp_layout, HtmlActivity.PP, R.string.settings_fragment_txt_pp);
        setPageRow(view, R.id.about_us_layout, HtmlActivity.ABOUT_US, R.string.settings_fragment_txt_about_us);

        view.findViewById(R.id.send_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps and leaves
                // the recipient empty; the subject is the app name.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.fragment_settings_send_mail)));
            }
        });

        // Read once and shared by both requests started below.
        String token = LoginManager.getToken(view.getContext());

        // Both answers arrive on worker threads.
        new UserControllerApi().getMe(token, new TAction<User>() {
            @Override
            public void execute(final User user) {
                // The answer may come after the fragment has left its activity, so a null activity
                // drops it; the view is checked again on the UI thread because it may be destroyed
                // by the time the runnable runs.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null) {
                                ((EditText) getView().findViewById(R.id.settings_phone)).setText(user.getPhone());
                                ((EditText) getView().findViewById(R.id.settings_email)).setText(user.getEmail());
                                ((EditText) getView().findViewById(R.id.settings_web)).setText(user.getWebsite());
                            }
                        }
                    });
                }
            }
        }, null);

        // The failure action does nothing, so on an error the check box keeps the state the layout
        // gives it.
        new UserControllerApi().getNotificationSettings(token, new TAction<Boolean>() {
            @Override
            public void execute(final Boolean blockNotifications) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null) {
                                // The box is checked when notifications are on, i.e. not blocked.
                                ((CheckBox) getView().findViewById(R.id.notification_check_box)).setChecked(!blockNotifications);
                            }
                        }
                    });
                }
            }
        }, new TAction() {
            @Override
            public void execute(Object o) {
            }
        });

        return view;
    }

    /**
     * Attaches a click listener that starts HtmlActivity with two extras: screenName, the string
     * resolved from screenNameId at click time, and screenType, passed as given.
     */
    private void setPageRow(View view, int rowId, final int screenType, final int screenNameId) {
        view.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), HtmlActivity.class);
                i.putExtra("screenName", getResources().getString(screenNameId));
                i.putExtra("screenType", screenType);
                startActivity(i);
            }
        });
    }

    /**
     * Needs a live view; it is only called from save, which runs from the save button.
     */
    private String textOf(int editTextId) {
        return ((EditText) getView().findViewById(editTextId)).getText().toString();
    }

    /**
     * Order matters: the language is written locally first, so it takes effect even if the server
     * update later fails; then the dialog is shown and updateMe is sent with the current field
     * texts.
     */
    private void save() {
        FlurryManager.sendActionEvent(FlurryManager.ACTION_SAVE_SETTINGS, null);

        int language = ((SlidingLanguagePicker) getView().findViewById(R.id.language_picker)).getSelected();
        // commit writes synchronously, so the value is stored before the screen can be left.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString("locale_override", language == 1 ? "iw" : "en").commit();

        pd.show();

        // The flag sent is the inverse of the check box: a checked box, meaning notifications on,
        // sends false for blocked.
        new UserControllerApi().updateMe(LoginManager.getToken(getActivity()), null, textOf(R.id.settings_email),
                textOf(R.id.settings_web), textOf(R.id.settings_phone),
                !((CheckBox) getView().findViewById(R.id.notification_check_box)).isChecked(), new TAction<User>() {
                    @Override
                    public void execute(User user) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Success dismisses the dialog, then hands the activity to
                                    // FragmentLoader's back logic.
                                    pd.dismiss();
                                    FragmentLoader.performBackLogic(getActivity());
                                }
                            });
                        }
                    }
                }, new TAction() {
                    @Override
                    public void execute(Object o) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                    // Failure keeps the screen and its edits so the user can press
                                    // save again; the language change is already stored.
                                    new ErrorDialog(getActivity(), getResources().getString(R.string.fragment_settings_txt_save_failed)).show();
                                }
                            });
                        }
                    }
                });
    }
}
