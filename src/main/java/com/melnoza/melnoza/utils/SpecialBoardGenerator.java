/*
 * Builds a new Board on each call, marked by setDefault or setHereAndNow, with a fixed id and a
 * title from the app's string resources. Callers can therefore change the board they get without
 * touching any other, and the title follows the device language.
 */
package com.melnoza.melnoza.utils;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.models.Board;

/**
 * The two boards the server knows by id: the general board (id 0) and "here and now" (id -1).
 */
public class SpecialBoardGenerator {

    public static Board generateDefault() {
        Board board = new Board();
        board.setDefault();
        board.setId(0L);
        board.setTitle(MelnozaApplication.getContext().getString(R.string.general_board_title_txt));
        return board;
    }

    public static Board generateHereAndNow() {
        Board board = new Board();
        board.setHereAndNow();
        board.setId(-1L);
        board.setTitle(MelnozaApplication.getContext().getString(R.string.events_here_and_now_title_txt));
        return board;
    }
}
