/*
 * Gathers boards and ads near a point from the server APIs into one list of LocationBasedModel and
 * hands that list to the caller's action. In getBoardsAndAdsByLocation the two requests are
 * chained: the ad request starts only after the board request reports success or failure, so the
 * action runs once, after both requests have finished. Every success and failure callback ends in
 * the caller's action, so the caller hears back even when a request fails. All methods add to the
 * one list held by the instance.
 */
package com.melnoza.melnoza.utility_services;

import android.content.Context;

import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.LocationBasedModel;

import java.util.ArrayList;
import java.util.List;

public class BoardAdByLocationService {


    /**
     * Shared by every request made through this instance and only ever added to, so a second call
     * on the same object also delivers the first call's items. The action receives this list
     * object itself.
     */
    final List<LocationBasedModel> locationBasedModels = new ArrayList<>();

    /**
     * Adds the boards to the shared list and hands the list to the action, also on failure. The
     * limit flag is always false here.
     */
    public void getBoardsByLocation(final Context context, final double lat, final double lon, final double rad,
                              boolean isSpecial, final TAction<List<LocationBasedModel>> action) {

        new BoardControllerApi().getBoardsInLocation(lat, lon, rad, false, isSpecial, new TAction<List<Board>>() {
            @Override
            public void execute(List<Board> data) {
                locationBasedModels.addAll(data);
                action.execute(locationBasedModels);
            }
        }, new TAction() {
            @Override
            public void execute(Object data) {
                action.execute(locationBasedModels);
            }
        });
    }

    public void getBoardsAndAdsByLocation(final Context context, final double lat, final double lon, final double rad,
                                final boolean isLimited, boolean isSpecial, final TAction<List<LocationBasedModel>> action) {

        new BoardControllerApi().getBoardsInLocation(lat, lon, rad, isLimited, isSpecial, new TAction<List<Board>>() {
                    @Override
                    public void execute(List<Board> data) {
                        locationBasedModels.addAll(data);
                        // The board failure path below also continues to getAds, so ads can still
                        // be delivered when the board request fails.
                        getAds(lat, lon, rad, isLimited, action);
                    }
                }, new TAction() {
                    @Override
                    public void execute(Object data) {
                        getAds(lat, lon, rad, isLimited, action);
                    }
                });
    }

    /**
     * Last step of the chain. Ads are added after any boards already in the list, so boards come
     * first in the order the action sees.
     */
    private void getAds(final double lat, final double lon, final double rad, final boolean isLimited,
                        final TAction<List<LocationBasedModel>> action) {
        new AdControllerApi().getAdsInLocation(lat, lon, rad, isLimited, new TAction<List<Ad>>() {
            @Override
            public void execute(List<Ad> data) {
                locationBasedModels.addAll(data);
                action.execute(locationBasedModels);
            }
        }, new TAction() {
            @Override
            public void execute(Object data) {
                action.execute(locationBasedModels);
            }
        });
    }
}
