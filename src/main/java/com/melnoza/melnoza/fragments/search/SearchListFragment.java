/*
 * Shows nearby boards and ads in a list inside the inflated layout. A location arrives through
 * execute, as a LocationSearchListener, and goes to displayAdsBoardsByLocation. That method asks
 * BoardAdByLocationService for items around the point and, when they arrive, wraps them in a
 * TooltipItemAdapter attached to the list on the UI thread. displayAdsBoards does the same with a
 * list the caller already has, after a short timer delay. No state is kept in fields; each call
 * reads the current view and activity again.
 */
package com.melnoza.melnoza.fragments.search;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.TooltipItemAdapter;
import com.melnoza.melnoza.interfaces.LocationSearchListener;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.LocationBasedModel;
import com.melnoza.melnoza.utility_services.BoardAdByLocationService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchListFragment extends Fragment implements LocationSearchListener {

    public SearchListFragment() {
    }

    public SearchListFragment(List<Board> boards) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a ListView with id board_list_view, because both display methods
        // look it up and cast it.
        View view = inflater.inflate(R.layout.fragment_keyword_search, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void displayAdsBoardsByLocation(double lat, double lon) {
        // getView() must be non-null here, so this only works after onCreateView. The callback is
        // treated as possibly off the main thread, which is why the list update is posted with
        // runOnUiThread.
        new BoardAdByLocationService().getBoardsAndAdsByLocation(this.getView().getContext(), lat, lon, 30, false, true, new TAction<List<LocationBasedModel>>() {
            @Override
            public void execute(final List<LocationBasedModel> locationBasedModels) {
                // The user may have left the screen before the lookup answered; then nothing is
                // shown.
                final View view = getView();
                final Activity activity = getActivity();
                if (view == null || activity == null) {
                    return;
                }

                // The adapter gets an empty item action, so nothing extra happens here when an
                // item is acted on.
                final TooltipItemAdapter tooltipItemAdapter = new TooltipItemAdapter(view.getContext(), locationBasedModels, new TAction<LocationBasedModel>() {
                    @Override
                    public void execute(LocationBasedModel obj) { }
                });

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is looked up in this fragment's view as it was when the lookup
                        // answered.
                        ListView lv = (ListView) view.findViewById(R.id.board_list_view);
                        lv.setAdapter(tooltipItemAdapter);
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void execute(double lat, double lon) {
        // Every location from the search source triggers a fresh lookup and replaces the list
        // adapter.
        displayAdsBoardsByLocation(lat, lon);
    }

    public void displayAdsBoards(final List<LocationBasedModel> locationBasedModels) {
        // The Timer runs the task on its own background thread after 100 ms, so views are touched
        // only through runOnUiThread.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                final View view = getView();
                final Activity activity = getActivity();
                // If the view, its context, the activity or the list is missing when the timer
                // fires, nothing is shown and no error is raised.
                if (view != null && view.getContext() != null && activity != null && locationBasedModels != null) {
                    final TooltipItemAdapter tooltipItemAdapter = new TooltipItemAdapter(view.getContext(), locationBasedModels, new TAction<LocationBasedModel>() {
                        @Override
                        public void execute(LocationBasedModel obj) { }
                    });

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ListView lv = (ListView) view.findViewById(R.id.board_list_view);
                            lv.setAdapter(tooltipItemAdapter);
                            // A new adapter is set each time, so the list shows exactly the given
                            // models.
                            tooltipItemAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }, 100);
    }

}
