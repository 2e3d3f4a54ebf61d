/*
 * Holds process-wide UI state in static fields: the current and selected Board, whether a fragment
 * menu is open, and a from-back flag. None of it is synchronized or persisted.
 */
package com.melnoza.melnoza.managers;

import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.utils.FragmentLoader;

public class RuntimeStatusManager {

    private static Board curBoard = null;

    public static Board getCurBoard() {
        return curBoard;
    }

    public static void setCurBoard(Board curBoard) {
        RuntimeStatusManager.curBoard = curBoard;
    }

    private static boolean fragmentMenuOpen = false;

    public static void setFragmentMenuOpen(boolean _fragmentMenuOpen) {
        fragmentMenuOpen = _fragmentMenuOpen;
    }

    public static boolean getFragmentMenuOpen() {
        return fragmentMenuOpen;
    }

    /**
     * Same value as getFragmentMenuOpen.
     */
    public static boolean isFragmentMenuOpen() {
        return fragmentMenuOpen;
    }

    private static Board selectedBoard = null;

    public static Board getSelectedBoard() {
        return selectedBoard;
    }

    public static void setSelectedBoard(Board selectedBoard) {
        RuntimeStatusManager.selectedBoard = selectedBoard;
    }

    private static boolean fromBack = false;

    /**
     * Reading has a side effect: it calls FragmentLoader.setPreventRisingBackFlag(false) before
     * returning the flag.
     */
    public static boolean isFromBack() {
        FragmentLoader.setPreventRisingBackFlag(false);
        return fromBack;
    }

    public static void setFromBack(boolean _fromBack) {
        // The write is ignored while FragmentLoader reports the prevent flag as set, and the old
        // value is kept.
        if (!FragmentLoader.isPreventRisingBackFlag()) {
            RuntimeStatusManager.fromBack = _fromBack;
        }
    }
}
