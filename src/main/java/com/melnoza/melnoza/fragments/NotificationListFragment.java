/*
 * Shows the signed-in user's notifications as a list. onCreateView sets up the action bar, whose
 * right button goes back. With no login token it shows the empty-state layout at once; otherwise
 * it asks the server for the notifications, and both the success and failure callbacks post their
 * work to a Handler before touching the view. A non-empty result hides the empty state, stops the
 * progress indicator and hands the items to loadList, which builds an adapter whose item taps push
 * a new fragment. Every view creation also asks the server to mark notifications as seen, with
 * callbacks that do nothing.
 */
package com.melnoza.melnoza.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.NotificationItemAdapter;
import com.melnoza.melnoza.cutom_controls.BoardzPB;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.NotificationShadow;
import com.melnoza.melnoza.utils.ActionBarSetter;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.NullVerifier;

import java.util.List;

public class NotificationListFragment extends BaseAppFragment {



    @Override
    public FragmentType getFragmentType() {
        return FragmentType.TYPE_NOTIFICATIONS;
    }

    @Override
    public View getRootView() {
        return getView().findViewById(R.id.fragment_notifications_main);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_notifications_list, container, false);

        FlurryManager.sendTimedViewEvent(this, null);

        ActionBarSetter.setNakedActionBarWithText(getActivity(), getResources().getString(R.string.notification_list_fragment_txt_header));

        ActionBarSetter.showRightImageButton(getActivity(), R.drawable.icon_notification_pressed);

        // The right button belongs to the activity's action bar layout, not to this fragment's
        // view, so it is looked up on the activity and may be absent.
        if (getActivity().findViewById(R.id.action_bar_img_btn_right) != null) {
            getActivity().findViewById(R.id.action_bar_img_btn_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentLoader.performBackLogic(getActivity());
                }
            });
        }

        // Created on the thread running onCreateView, the main thread, so runnables posted from
        // the server callbacks run where views may be changed.
        final Handler handler = new Handler();

        // A null or empty token means no signed-in user: the empty state is shown and the progress
        // view hidden without any request. If the empty-state layout is missing, the else branch
        // runs and a request is made even without a token.
        if ((LoginManager.getToken(view.getContext()) == null || LoginManager.getToken(view.getContext()).isEmpty())
                && view != null && view.findViewById(R.id.no_notification_layout) != null) {

            view.findViewById(R.id.no_notification_layout).setVisibility(View.VISIBLE);

            NullVerifier.setGone(view.findViewById(R.id.fragment_notifications_list_pb));

        } else {

            new UserControllerApi().getNotificationsOfUser(LoginManager.getToken(view.getContext()), new TAction<List<NotificationShadow>>() {
                @Override
                public void execute(final List<NotificationShadow> models) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // A null list leaves the screen unchanged, with the progress indicator
                            // still running.
                            if (models != null) {
                                // For example, 3 items hide the empty state and fill the list,
                                // while 0 items show the empty state and leave the list unbound.
                                if (models.size() > 0) {
                                    if (view != null && view.findViewById(R.id.no_notification_layout) != null) {
                                        view.findViewById(R.id.no_notification_layout).setVisibility(View.GONE);

                                        BoardzPB pb = (BoardzPB) view.findViewById(R.id.fragment_notifications_list_pb);

                                        if (pb != null)
                                            pb.stop();
                                    }

                                    // loadList runs even when the empty-state layout was not
                                    // found.
                                    loadList(view, models);
                                } else {
                                    if (view != null && view.findViewById(R.id.no_notification_layout) != null) {
                                        view.findViewById(R.id.no_notification_layout).setVisibility(View.VISIBLE);

                                        BoardzPB pb = (BoardzPB) view.findViewById(R.id.fragment_notifications_list_pb);

                                        if (pb != null)
                                            pb.stop();
                                    }
                                }
                            }

                        }
                    });
                }
            }, new TAction() {
                @Override
                public void execute(Object param) {

                    // Any failure, whatever its parameter, ends the same way as an empty result:
                    // empty state shown and progress stopped.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null && view.findViewById(R.id.no_notification_layout) != null) {
                                view.findViewById(R.id.no_notification_layout).setVisibility(View.VISIBLE);

                                BoardzPB pb = (BoardzPB) view.findViewById(R.id.fragment_notifications_list_pb);

                                if (pb != null)
                                    pb.stop();
                            }
                        }
                    });
                }
            });
        }

        // Runs on every view creation regardless of the token branch above, so with no token it is
        // called with a null or empty token.
        new UserControllerApi().setShadowNotificationSeen(view.getContext(), LoginManager.getToken(view.getContext()), new Action() {
            @Override
            public void execute() {
            }
        }, new TAction<String>() {
            @Override
            public void execute(String param) {
            }
        });



        return view;
    }

    /**
     * The ListView is found in the passed view, but the adapter's context comes from getView(); if
     * the fragment's view is not attached at that moment, the list is left without an adapter.
     */
    public void loadList(View view, List<NotificationShadow> models) {

        ListView lv = (ListView) view.findViewById(R.id.notifications_listview);

        if (getView() != null) {

            // Item taps hand over a fragment to open. It is pushed onto the back stack on the UI
            // thread, and only while this fragment is attached to an activity.
            NotificationItemAdapter adapter = new NotificationItemAdapter(getView().getContext(), models, new TAction<BaseAppFragment>() {
                @Override
                public void execute(final BaseAppFragment baseAppFragment) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentLoader.loadAndPushBack(getActivity(), baseAppFragment);
                            }
                        });
                    }

                }
            });

            lv.setAdapter(adapter);
        }


    }
}
