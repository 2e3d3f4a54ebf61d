/*
 * Shows one ad in full: title, description, owner, contact fields, event times, tags, a media
 * pager, a map, its board and a comment list, with actions to share it, add it to the calendar,
 * report or block, favorite it and post comments. onResume drives everything: it wires the action
 * bar's options and comment buttons, then initUIData inflates a header with the ad's details,
 * attaches it to the comment list view, starts the async comment load and links the board and
 * favorite toggle. The comments list and its adapter are shared state, set by the comment-load
 * callbacks and extended by the post-comment dialog. Server and loader callbacks hand their view
 * work back to the UI thread, through listView.post or a Handler, before touching views.
 */
package com.melnoza.melnoza.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.FullScreenImageActivity;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.AdCommentAdapter;
import com.melnoza.melnoza.adapter.page_adapters.ImagePagerAdapter;
import com.melnoza.melnoza.cutom_controls.FlowButtonsTagsController;
import com.melnoza.melnoza.dialogs.BlockDialog;
import com.melnoza.melnoza.dialogs.PostCommentDialog;
import com.melnoza.melnoza.dialogs.SignInDialogDialog;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.FavoriteManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.Comment;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.ActionBarSetter;
import com.melnoza.melnoza.utils.BitmapUtils;
import com.melnoza.melnoza.utils.DateUtils;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.melnoza.melnoza.utils.LocationStringGetter;
import com.melnoza.melnoza.utils.NullVerifier;
import com.melnoza.melnoza.utils.RLog;
import com.melnoza.melnoza.utils.SpecialBoardGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment of type TYPE_AD_DETAILS whose content is built entirely from the Ad passed to its
 * constructor; most methods return early or skip work when ad or the fragment's view is null.
 */
public class AdDetailsFragment extends BaseAppFragment{

    /**
     * The ad being shown. It is null when the no-arg constructor was used; then the title falls
     * back to "Ad" or "Post", and initUIData, displayCommentsDialog, initStarAction and report do
     * nothing.
     */
    private Ad ad ;
    /**
     * Created on the UI thread by whichever getComments callback runs; displayCommentsDialog calls
     * notifyDataSetChanged on it after inserting a newly posted comment.
     */
    private AdCommentAdapter commentAdapter;
    /**
     * Null until a getComments callback has run. On success it is the very list the adapter was
     * built from, so inserting into it changes what the adapter shows.
     */
    private List<Comment> comments;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.TYPE_AD_DETAILS;
    }

    @Override
    public View getRootView() {
        // Returns the fragment_ad_details_main container, or null before the view exists or when
        // the layout has no view with that id.
        if(getView() == null || getView().findViewById(R.id.fragment_ad_details_main) == null)
            return null;
        return getView().findViewById(R.id.fragment_ad_details_main);
    }

    /**
     * Leaves ad null; every use of ad below is guarded for that case.
     */
    public AdDetailsFragment() {
    }

    public AdDetailsFragment(Ad ad) {
        this.ad = ad;
    }


    /**
     * Registers the two right-hand action bar buttons. The first Action is the options
     * (right-most) button and the second is the comment button; the title falls back to "Post"
     * when there is no ad.
     */
    private void initActionBarButtons() {
        if(getActivity() == null)
            return;


        ActionBarSetter.setWithTwoRightButtons(
                getActivity(), ad != null ? ad.getTitle() : "Post", new Action() {
                    @Override
                    public void execute() {
                        // Tapping options toggles the extra menu between GONE and VISIBLE and
                        // swaps the button image between its pressed and normal drawables to
                        // match.
                        if(getView() != null && ad != null){
                            View v = getView().findViewById(R.id.ad_details_extra_menu);
                            if(v != null){
                                if(v.getVisibility() == View.GONE){
                                    getView().findViewById(R.id.ad_details_extra_menu).setVisibility(View.VISIBLE);
                                    ((ImageButton)getActivity().findViewById(R.id.action_bar_img_btn_right_most)).setImageResource(R.drawable.btn_ad_options_pressed);
                                }
                                else{
                                    getView().findViewById(R.id.ad_details_extra_menu).setVisibility(View.GONE);
                                    ((ImageButton)getActivity().findViewById(R.id.action_bar_img_btn_right_most)).setImageResource(R.drawable.btn_ad_options_normal);
                                }


                            }
                            // The share, calendar and report listeners are set inside the options
                            // action, so they are attached on the first tap and reattached on
                            // every later tap; each setOnClickListener call replaces the previous
                            // listener.
                            NullVerifier.setOnClickListener(getView().findViewById(R.id.add_to_share), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FlurryManager.sendActionEvent("Share Ad", null);
                                    shareAd();
                                }
                            });
                            NullVerifier.setOnClickListener(getView().findViewById(R.id.add_to_cal_btn), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FlurryManager.sendActionEvent("Add To Calendar", null);
                                    postAdToCalendar();
                                }
                            });


                            if (v != null && v.getContext() != null) {
                                // The ad's own owner may not report it. The report button gets an
                                // empty listener, its icon and text are dimmed to 30% opacity, and
                                // the button is made unclickable.
                                if (ad.getOwner() != null && LoginManager.getUserId(v.getContext()).equals(ad.getOwner().getId())) {

                                    NullVerifier.setOnClickListener(getView().findViewById(R.id.add_to_report_btn), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                        }
                                    });
                                    getView().findViewById(R.id.block_image).setAlpha(0.3f);
                                    getView().findViewById(R.id.add_to_report_btn_text).setAlpha(0.3f);
                                    getView().findViewById(R.id.add_to_report_btn).setClickable(false);

                                } else {

                                    NullVerifier.setOnClickListener(getView().findViewById(R.id.add_to_report_btn), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            report();
                                        }
                                    });
                                }
                            }
                            // Board owners see the same button relabelled to the block string;
                            // report() passes the same isUserBlockable flag on to BlockDialog.
                            if (isUserBlockable() && getView() != null && getView().getContext() != null) {
                                NullVerifier.setTextViewText(getView().findViewById(R.id.add_to_report_btn_text),
                                        getView().getContext().getString(R.string.AdDetailsFragment_block));
                            }
                        }
                    }
                }, new Action() {
                    @Override
                    public void execute() {
                        // The comment button opens the post-comment dialog for signed-in users and
                        // the sign-in dialog for everyone else.
                        if (LoginManager.isUserLogedIn(getView().getContext())) {
                            displayCommentsDialog();
                        } else {
                            new SignInDialogDialog(getView().getContext()).show();
                        }
                    }
                }
        );

    }

    /**
     * Fetches the location text asynchronously, then builds the calendar intent inside the
     * callback so the location can be included.
     */
    private void postAdToCalendar() {
        LocationStringGetter.getLocationStringForCalender(ad, new TAction<String>(){
            @Override
        public void execute(String param) {
            Calendar cal = Calendar.getInstance();
            // ACTION_EDIT with the calendar event item type asks a calendar app to open an event
            // editor, prefilled from the extras below.
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("allDay", false);
            // Yearly recurrence is the default. It stays in effect when the interval is null or is
            // a value the switch does not handle, e.g. 60.
            intent.putExtra("rrule", "FREQ=YEARLY");

            if(ad.getEventStartTime() != null)
                intent.putExtra("beginTime", ad.getEventStartTime().getTime());
            if(ad.getEventEndTime() != null) {
                intent.putExtra("endTime", ad.getEventEndTime().getTime());
            }
            intent.putExtra("title", ad.getTitle());
            if(ad.getDescription() != null)
                intent.putExtra("description", ad.getDescription());
            // The location string from LocationStringGetter is passed only when the ad allows its
            // location to be shown.
            if(ad.getShouldDisplayLocation())
                intent.putExtra("eventLocation", param);

            // The interval is matched as a number of days: 365 yearly, 30 monthly, 14 every second
            // week, 7 weekly, 1 daily, and 0 a single occurrence (daily with COUNT=1).
            Integer interval = ad.getEventRepeatInterval();

            if(interval != null) {
                switch (interval) {
                    case 365:
                        intent.putExtra("rrule", "FREQ=YEARLY");
                        break;
                    case 30:
                        intent.putExtra("rrule", "FREQ=MONTHLY");
                        break;
                    case 14:
                        intent.putExtra("rrule", "FREQ=WEEKLY;INTERVAL=2");
                        break;
                    case 7:
                        intent.putExtra("rrule", "FREQ=WEEKLY");
                        break;
                    case 1:
                        intent.putExtra("rrule", "FREQ=DAILY");
                        break;

                    case 0:
                        intent.putExtra("rrule", "FREQ=DAILY;COUNT=1");
                        break;

                }
            }

            if(ad.getDescription() != null && !ad.getDescription().isEmpty()){
                intent.putExtra("description", ad.getDescription());
            }

            startActivity(intent);
            }
        });
    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser titled "Choose an action". The message holds the
     * ad title and a link built from the ad id.
     */
    private void shareAd() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        Intent intent = Intent.createChooser(sendIntent, "Choose an action");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I'd like to share with you the post " + ad.getTitle() + " from a great new app - noticeapp ( http://www.noticeapp.example/g.php/ads/"+ ad.getId()+" )");
        startActivity(intent);
    }

    /**
     * Fills the whole screen from the ad. It runs on every resume but does the full setup only
     * once per list view.
     */
    private void initUIData() {
        if (ad != null && getView() != null) {

            final ListView listView = (ListView) getView().findViewById(R.id.comment_list_view);
            if (listView == null) return;
            // A list view that already has an adapter means a comment callback has run on an
            // earlier resume, so the whole method returns here.
            if (listView.getAdapter() != null) return; //we've already initialized.

            // Comments load asynchronously. Both callbacks set comments and the adapter inside
            // listView.post, so the adapter is attached on the UI thread.
            new AdControllerApi().getComments(LoginManager.getToken(MelnozaApplication.getContext()),
                    ad.getId(), new TAction<List<Comment>>() {
                        @Override
                        public void execute(final List<Comment> param) {
                            if (listView != null)
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        comments = param;
                                        listView.setAdapter(commentAdapter = new AdCommentAdapter(getActivity(), param));
                                    }
                                });
                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(String param) {
                            RLog.d("error", "error");
                            if (listView != null)
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After a failed load the list is set to empty, which lets
                                        // later posted comments be inserted and keeps the header
                                        // visible above an empty list.
                                        comments = new ArrayList<>();//initialize comments manually
                                        listView.setAdapter(commentAdapter = new AdCommentAdapter(getActivity(), new ArrayList<Comment>()));
                                    }
                                });
                        }
                    }
            );
            if(getView() == null)
                return;
            // The header holding every ad detail is inflated on its own and attached with
            // addHeaderView further down, so it scrolls together with the comments.
            View header = View.inflate(getView().getContext(), R.layout.fragment_ad_details_header, null);
            FlowButtonsTagsController fbController =
                    ((FlowButtonsTagsController) header.findViewById(R.id.flow_button_controller));
            // Tags in the header are for display only; their controller does not respond to taps.
            fbController.setClickable(false);

            if (header != null) {
                if (ad != null && ad.getOwner() != null) {

                    TextView nameTxt = ((TextView) header.findViewById(R.id.ad_details_poster_name));
                    nameTxt.setText(ad.getOwner() != null ? ad.getOwner().getName() : "");
                    final View finalHeader = header;
                    // The owner's picture loads asynchronously into a circle. The callback checks
                    // again that the view and the photo view exist before setting the bitmap.
                    new ImageLoaderUtils().loadPictureToCircle(header.getContext(), ad.getOwner().getProfilePicture(), new TAction<Bitmap>() {
                        @Override
                        public void execute(Bitmap param) {
                            if (getView() == null || finalHeader == null) return;
                            if (finalHeader.findViewById(R.id.ad_details_poster_photo) == null) return;
                            ImageView imageView = ((ImageView) finalHeader.findViewById(R.id.ad_details_poster_photo));
                            imageView.setImageBitmap(param);


                        }
                    });

                    // Tapping the owner block logs an analytics event and pushes the owner's
                    // profile onto the back stack.
                    header.findViewById(R.id.ad_details_poster_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryManager.sendActionEvent("View Owner's Profile", null);
                            FragmentLoader.loadAndPushBack(getActivity(), MyProfileFragment.getOtherProfileInstance(ad.getOwner()));
                        }
                    });
                }

                TextView titleTxt = (TextView) header.findViewById(R.id.ad_details_title);
                TextView descTxt = (TextView) header.findViewById(R.id.ad_details_description);
                ViewPager moviePasge = (ViewPager) header.findViewById(R.id.ad_details_movie);
                TextView addressTxt = (TextView) header.findViewById(R.id.ad_item_address);
                TextView timeAgoTxt = (TextView) header.findViewById(R.id.ad_item_time_ago);
                TextView phone = (TextView) header.findViewById(R.id.ad_details_phone);
                TextView web = (TextView) header.findViewById(R.id.ad_details_web);
                TextView mail = (TextView) header.findViewById(R.id.ad_details_email);
                TextView nextEvent = (TextView) header.findViewById(R.id.ad_item_date_time);
                TextView eventStart = (TextView) header.findViewById(R.id.ad_event_start_time);
                TextView eventEnd = (TextView) header.findViewById(R.id.ad_event_end_time);
                TextView eventRepeat = (TextView) header.findViewById(R.id.ad_event_repeat);
                LinearLayout eventDetailsLayout = (LinearLayout) header.findViewById(R.id.ad_event_details_layout);

                Button addCommentBtn = (Button) header.findViewById(R.id.ad_details_btn_add_comment);

                // When getNextEventString yields null, both the next-event line and the
                // start/end/repeat block are hidden; otherwise all of them are filled.
                String nextEventStr = new DateUtils().getNextEventString(ad);
                if (nextEventStr == null) {
                    nextEvent.setVisibility(View.GONE);
                    eventDetailsLayout.setVisibility(View.GONE);
                } else if (getView().getContext() != null) {
                    nextEvent.setVisibility(View.VISIBLE);
                    nextEvent.setText(" " + nextEventStr);
                    eventDetailsLayout.setVisibility(View.VISIBLE);
                    eventStart.setText(new DateUtils().getFormattedDateString(ad.getEventStartTime()));
                    eventEnd.setText(new DateUtils().getFormattedDateString(ad.getEventEndTime()));
                    // An interval of 0 means no repeat, so the repeat value and its label are
                    // hidden. Any other value is shown as text from getRepeatStringFromInt.
                    if (ad.getEventRepeatInterval().intValue() == 0){
                        eventRepeat.setVisibility(View.GONE);
                        NullVerifier.setGone(header.findViewById(R.id.ad_event_repeat_label));
                    }
                    else
                        eventRepeat.setText(new DateUtils().getRepeatStringFromInt
                            (ad.getEventRepeatInterval().intValue()));
                }
                // Once the header has been added to the list, the loading progress bar is hidden.
                listView.addHeaderView(header);
                if(getView() != null)
                NullVerifier.setGone(getView().findViewById(R.id.fragment_ad_details_pb));
                FlowButtonsTagsController fbc = (FlowButtonsTagsController) header.findViewById(R.id.flow_button_controller);
                // Tags fill the flow controller; with no tags the controller is hidden.
                if (ad != null && ad.getTags() != null && ad.getTags().size() > 0) {
                    fbc.addGroup(ad.getTags());
                } else fbc.setVisibility(View.GONE);
                titleTxt.setText(ad.getTitle());
                // Only a description that is exactly empty hides the field. Any other value, null
                // included, goes to setText.
                if (ad != null && ad.getDescription() != null && ad.getDescription().isEmpty()) {
                    descTxt.setVisibility(View.GONE);
                } else {
                    descTxt.setText(ad.getDescription());
                }
                if(ad.getUpdatedTime() != null){
                    long time = ad.getUpdatedTime().getTime();
                    long now = new Date().getTime();
                    // diff is the age in milliseconds. For example, updated at 1,000,000 ms with
                    // now at 1,090,000 ms gives 90,000, which getMinDisplayAgoString turns into
                    // the text shown.
                    long diff = now-time;
                    String dateStr = new DateUtils().getMinDisplayAgoString(diff);
                    timeAgoTxt.setText(dateStr);
                }
                else{
                    timeAgoTxt.setText("");
                }

                // Each contact field (phone, website, email) is shown underlined and made tappable
                // when it is non-empty, and hidden when it is null or empty.
                if (ad.getPhone() != null && !ad.getPhone().equals("")) {
                    phone.setText(Html.fromHtml("<u>" + ad.getPhone() + "</u>"));
                    phone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryManager.sendActionEvent("Phone Number Field Click", null);
                            // getText() on the underlined Spanned returns only the visible text,
                            // without the <u> markup, so the tel: URI gets the trimmed number.
                            String uri = "tel:" + phone.getText().toString().trim();
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                            startActivity(intent);
                        }
                    });
                } else {
                    phone.setVisibility(View.GONE);
                }
                if (ad.getWebsite() != null && !ad.getWebsite().equals("")) {
                    web.setText(Html.fromHtml("<u>" + ad.getWebsite() + "</u>"));
                    web.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryManager.sendActionEvent("Website Field Click", null);
                            String url = web.getText().toString();
                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                url = "http://" + url;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    });
                } else {
                    web.setVisibility(View.GONE);
                }
                if (ad.getEmail() != null && !ad.getEmail().equals("")) {
                    mail.setText(Html.fromHtml("<u>" + ad.getEmail() + "</u>"));
                    mail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryManager.sendActionEvent("Email Field Click", null);
                            // Opens an email composer addressed to the shown email through a
                            // mailto: URI.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mail.getText().toString(), null));
                            startActivity(emailIntent);
                        }
                    });
                } else {
                    mail.setVisibility(View.GONE);
                }
                // The one-element array lets the anonymous callback write the address into a
                // variable captured from this scope. The handler, created on the thread running
                // onResume, carries the setText back to that thread.
                final String[] addressString = {""};
                final Handler handler = new Handler();
                LocationStringGetter.getLocationString(ad, new TAction<String>() {
                    @Override
                    public void execute(String param) {
                        addressString[0] = param;
                        RLog.d("paramIs", param);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                addressTxt.setText(Html.fromHtml(addressString[0]));
                            }
                        });
                    }
                });
                StaticMapFragment frag;
                // Both branches differ only in the last StaticMapFragment argument, which mirrors
                // getShouldDisplayLocation().
                if(!ad.getShouldDisplayLocation()) {
                    frag = new StaticMapFragment(ad.getLat(), ad.getLon(), ad.getTitle(), ad.getDescription(), false);
                }
                else{
                    frag = new StaticMapFragment(ad.getLat(), ad.getLon(), ad.getTitle(), ad.getDescription(), true);
                }
                // Sets the address from whatever the callback has written so far. That is the
                // empty string unless the callback already ran synchronously; the posted runnable
                // sets it again later.
                addressTxt.setText(Html.fromHtml(addressString[0]));
                // The map fragment replaces anything already in ad_details_map_holder.
                getFragmentManager().beginTransaction().replace(R.id.ad_details_map_holder, frag).commit();

                if (getView() != null)
                    if (ad.getPhotoUrls() != null && ad.getPhotoUrls().size() > 0) {
                        ImagePagerAdapter adapter = new ImagePagerAdapter(ad.getPhotoUrls());
                        adapter.setOnImageClickAction(new TAction<MediaURLAndType>() {
                            @Override
                            public void execute(MediaURLAndType mediaURLAndType) {
                                // type 0 is an image, anything else is played as a video
                                if (mediaURLAndType.getType() == 0) {
                                    FullScreenImageActivity.show(getActivity(), mediaURLAndType.getImageUrl());
                                }
                                else {
                                    // The video URL is opened with an explicit video/mp4 type, so
                                    // apps that handle that MIME type can offer to play it.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaURLAndType.getVideoUrl()));
                                    intent.setDataAndType(Uri.parse(mediaURLAndType.getVideoUrl()), "video/mp4");
                                    startActivity(intent);
                                }
                            }
                        });
                        moviePasge.setAdapter(adapter);
                    } else {
                        moviePasge.setVisibility(View.GONE);
                    }
            }
            // Comment controls are set up from the same header that was just added to the list.
            handleCommentUI(header, listView);
        }
        if(ad != null)
            setBoard(ad.getBoard());

        initStarAction();
    }

    /**
     * Decides whether the header's add-comment button and the action bar's right button are shown,
     * and makes the header button open the comment dialog.
     */
    private void handleCommentUI(View header, ListView listView) {
        Button addCommentButton = (Button) header.findViewById(R.id.ad_details_btn_add_comment);
        if (addCommentButton != null) {
            final Handler handler = new Handler();
            // Both comment entry points start hidden. They become visible when everyone may
            // comment or, further down, when the server confirms the signed-in user owns the ad.
            addCommentButton.setVisibility(View.GONE);
            if(getActivity() != null) NullVerifier.setGone(getActivity().findViewById(R.id.action_bar_img_btn_right));

            if (ad!= null && ad.getOwner() != null) {
                if (ad.isEveryBodyCanComment()) {
                    if(getActivity() != null)
                        NullVerifier.setVisible(getActivity().findViewById(R.id.action_bar_img_btn_right));
                    addCommentButton.setVisibility(View.VISIBLE);
                } else {

                    //Comment buttons stay hidden unless the current user turns out to be the owner.
                    addCommentButton.setVisibility(View.GONE);
                    if(getActivity() != null) NullVerifier.setGone(getActivity().findViewById(R.id.action_bar_img_btn_right));
                    final Button finalAddCommentButton = addCommentButton;
                    if(getView() != null)
                    new UserControllerApi().getMe(LoginManager.getToken(getActivity()), new TAction<User>() {
                        @Override
                        public void execute(User param) {
                            if (ad.getOwner().getId() != null && ad.getOwner().getId().equals(param.getId())) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(getActivity() != null)
                                            NullVerifier.setVisible(getActivity().findViewById(R.id.action_bar_img_btn_right));
                                        finalAddCommentButton.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }, new TAction() {
                        // If the user lookup fails, both comment controls stay hidden.
                        @Override
                        public void execute(Object param) {
                            if(getActivity() != null) NullVerifier.setGone(getActivity().findViewById(R.id.action_bar_img_btn_right));
                            finalAddCommentButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
            // Tapping the header button behaves like the action bar comment button: post dialog
            // when signed in, sign-in dialog otherwise.
            addCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getView() != null && getView().getContext() != null) {
                        if (LoginManager.isUserLogedIn(getView().getContext())) {
                            displayCommentsDialog();
                        } else {
                            new SignInDialogDialog(getView().getContext()).show();
                        }
                    }
                }
            });

        }
    }


    /**
     * Opens the post-comment dialog for this ad. A successfully posted comment is inserted at the
     * top of the shown list.
     */
    private void displayCommentsDialog(){
        if(ad == null)
            return;
        PostCommentDialog postCommentDialog = new PostCommentDialog(getActivity(), ad.getId(), new TAction<Comment>() {
            @Override
            public void execute(Comment param) {
                // Posted comments go to index 0 so the newest appears first. Before one of the
                // getComments callbacks has run there is no list to add to; the comment is saved
                // on the server all the same.
                if (comments == null)
                    return;
                comments.add(0, param);
                commentAdapter.notifyDataSetChanged();
            }
        });
        // The action bar comment button shows its pressed image while the dialog is open and
        // returns to normal on dismiss, provided the fragment is still attached.
        postCommentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(getActivity() != null)
                    ActionBarSetter.showRightImageButton(getActivity(), R.drawable.btn_add_comment_normal);
            }
        });
        postCommentDialog.show();
        ActionBarSetter.showRightImageButton(getActivity(), R.drawable.btn_add_comment_pressed);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only inflates the layout here; the content is filled later from onResume through
        // initUIData.
        View view =  inflater.inflate(R.layout.fragment_ad_details, container, false);

        HashMap<String, String> flurryParams= new HashMap<>();
        if(ad != null && ad.getId() != null){
            flurryParams.put("Ad ID", String.valueOf(ad.getId()));
        }
        // Starts a timed view event for this fragment, tagged with the ad id when one is
        // available.
        FlurryManager.sendTimedViewEvent(this, flurryParams);
        if(ad != null)
            ActionBarSetter.setNakedActionBarWithText(getActivity(), ad.getTitle());
        else ActionBarSetter.setNakedActionBarWithText(getActivity(), "Ad");
        // The right action bar button starts with the normal options image; the options action
        // swaps it while the extra menu is open.
        ActionBarSetter.showRightImageButton(getActivity(), R.drawable.btn_ad_options_normal);
        return view;
    }

    /**
     * Sets the favorite toggle from the stored favorite state of this ad id. Each tap calls
     * addRemoveAdFromFavorites with the same id.
     */
    private void initStarAction() {
        if(getView() == null || getView().getContext() == null || ad == null)
            return;

        ToggleButton fav = (ToggleButton) getView().findViewById(R.id.adFavoriteButton);
        fav.setChecked(FavoriteManager.isAdFavorite(getView().getContext(), ad.getId()));

        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteManager.addRemoveAdFromFavorites(v.getContext() , ad.getId());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the ad to FragmentLoader as the top-of-stack extra before any of the view work
        // below.
        FragmentLoader.setTopOfStackExtra(ad);
        // When allChildrenDead() reports true, the fragment asks its activity to go back.
        if(allChildrenDead()){
            if(getActivity() == null) return;
            getActivity().onBackPressed();
        }

        // The action bar is wired before the content so its buttons exist when handleCommentUI
        // shows or hides them.
        initActionBarButtons();
        initUIData();

    }

    /**
     * Shows which board the ad was posted in and makes that row open the board's ad list. A null
     * board is replaced by SpecialBoardGenerator's default board.
     */
    private void setBoard(Board board) {
        if(board == null)
            board = SpecialBoardGenerator.generateDefault();

        if(getView().findViewById(R.id.posted_in_board_txt) != null &&
                board.getTitle() != null){
            ((TextView)getView().findViewById(R.id.posted_in_board_txt)).setText(board.getTitle());
        }
        if(getView().findViewById(R.id.posted_in_board_txt) != null &&
                board.getPicUrl() != null){
            ImageView iv = (ImageView) getView().findViewById(R.id.board_item_image);
            // A placeholder frame is drawn first; loadImageToImageViewWithFixedSize then loads the
            // board picture into the same view.
            iv.setImageDrawable(BitmapUtils.getLayeredDrawable(getView().getContext(),null, R.drawable.board_pic_frame_placeholder));
            ImageLoaderUtils.loadImageToImageViewWithFixedSize(iv, board.getPicUrl());
        }

        final Board finalBoard = board;
        // The final copy lets the listener capture the board, including the default that replaced
        // a null board.
        NullVerifier.setOnClickListener(getView().findViewById(R.id.posted_in_layout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryManager.sendActionEvent("View Board From Ad", null);
                FragmentLoader.loadAndPushBack(getActivity(), new AdsInBoardListFragment(finalBoard));

            }
        });

    }

    /**
     * Frees the media pager's images before the fragment is destroyed; each missing view along the
     * way ends the method with only super.onDestroy().
     */
    @Override
    public void onDestroy() {
        if(getView() == null){
            super.onDestroy();
            return;
        }
        ListView lv = (ListView) getView().findViewById(R.id.comment_list_view);
        if(lv == null){
            super.onDestroy();
            return;
        }
        // The pager lives in the list header, so it is looked up through the list view rather than
        // the root view.
        ViewPager vp = (ViewPager) lv.findViewById(R.id.ad_details_movie);
        if(vp == null){
            super.onDestroy();
            return;
        }

        // Each ImageView child of the pager has its bitmap cleared before all pager children are
        // removed.
        for (int i = 0; i < vp.getChildCount(); i++) {
            View v = vp.getChildAt(i);
            if(v instanceof ImageView){
                ((ImageView)v).setImageBitmap(null);
            }
        }
        vp.removeAllViews();
        super.onDestroy();
    }

/**
 * True when the signed-in user's id matches any owner of the ad's board; false when there is no
 * board, no owners or no match. Expects ad and the fragment's view to be non-null, and compares
 * every owner even after a match.
 */
private boolean isUserBlockable(){
    List<User> owners = null;
    if (ad.getBoard() != null)
        owners = ad.getBoard().getOwners();

    boolean found = false;

    if (owners != null && owners.size() > 0) {
        for (User u : owners) {
            if (u.getId().equals(LoginManager.getUserId(getView().getContext())))
                found = true;
        }
    }
    return found;
}

    /**
     * Opens BlockDialog for this ad, telling it whether the current user owns the ad's board; does
     * nothing without a view, context or ad.
     */
    private void report(){
        if(getView() == null || getView().getContext() == null || ad == null)
            return;
        BlockDialog blockDialog = new BlockDialog(getView().getContext(), ad, isUserBlockable());
        blockDialog.show();
    }
}
