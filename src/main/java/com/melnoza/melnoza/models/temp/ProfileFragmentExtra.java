/*
 * Carries the state a profile screen needs to restore itself: the user shown, the selected page
 * index, whether to load from cache, cached board and ad lists, and the scroll positions of a
 * boards list and an ads list, each kept as a top Y and an offset Y. Callers build it with one of
 * the constructors and update it through setters as the user scrolls or switches pages. The clear
 * methods reset positions, and the copy constructor hands the whole state on to a new instance.
 */
package com.melnoza.melnoza.models.temp;

import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.User;

import java.util.List;

public class ProfileFragmentExtra {
    private User currUser;
    private int currPage;
    /**
     * Starts false, and only the copy constructor and the setter change it, so every other
     * constructor begins with cache loading off.
     */
    private boolean shouldLoadFromCache = false;
    /**
     * Both cached lists stay null until a list constructor, the copy constructor or a setter fills
     * them, so readers must handle null.
     */
    private List<Board> cachedBoards = null;
    private List<Ad> cachedAds = null;

    /**
     * Scroll positions default to 0, the same value the clear methods restore.
     */
    private int lastListViewBoardsTopY = 0;
    private int lastListViewBoardsOffsetY = 0;

    private int lastListViewAdsTopY = 0;
    private int lastListViewAdsOffsetY = 0;

    public ProfileFragmentExtra() {
    }

    public ProfileFragmentExtra(int currPage) {
        this.currUser = null;
        this.currPage = currPage;
    }

    public ProfileFragmentExtra(User currUser) {
        this.currUser = currUser;
        this.currPage = 0;
    }

    public ProfileFragmentExtra(User currUser, int currPage) {
        this.currUser = currUser;
        this.currPage = currPage;
    }

    /**
     * Leaves currUser null and currPage at its default of 0.
     */
    public ProfileFragmentExtra(List<Board> cachedBoards, List<Ad> cachedAds) {
        this.cachedAds = cachedAds;
        this.cachedBoards = cachedBoards;
    }

    /**
     * Copies every field from the other instance. The board and ad lists are assigned by
     * reference, so both instances share the same list objects and a change made through one is
     * seen by the other.
     */
    public ProfileFragmentExtra(ProfileFragmentExtra otherProfileFragmnetExtra) {
        this();
        shouldLoadFromCache = otherProfileFragmnetExtra.isShouldLoadFromCache();
        currUser = otherProfileFragmnetExtra.getCurrUser();
        currPage = otherProfileFragmnetExtra.getCurrPage();
        cachedBoards = otherProfileFragmnetExtra.getCachedBoards();
        cachedAds = otherProfileFragmnetExtra.getCachedAds();
        lastListViewBoardsTopY = otherProfileFragmnetExtra.getLastListViewBoardsTopY();
        lastListViewBoardsOffsetY = otherProfileFragmnetExtra.getLastListViewBoardsOffsetY();
        lastListViewAdsTopY = otherProfileFragmnetExtra.getLastListViewAdsTopY();
        lastListViewAdsOffsetY = otherProfileFragmnetExtra.getLastListViewAdsOffsetY();
    }

    public User getCurrUser() {
        return currUser;
    }

    public void setCurrUser(User currUser) {
        this.currUser = currUser;
    }

    public int getCurrPage() {
        return currPage;
    }

    public void setCurrPage(int currPage) {
        this.currPage = currPage;
    }

    public void setLastListViewBoardsTopY(int lastListViewBoardsTopY) {
        this.lastListViewBoardsTopY = lastListViewBoardsTopY;
    }

    public void setLastListViewBoardsOffsetY(int lastListViewBoardsOffsetY) {
        this.lastListViewBoardsOffsetY = lastListViewBoardsOffsetY;
    }

    public void setLastListViewAdsTopY(int lastListViewAdsTopY) {
        this.lastListViewAdsTopY = lastListViewAdsTopY;
    }

    public void setLastListViewAdsOffsetY(int lastListViewAdsOffsetY) {
        this.lastListViewAdsOffsetY = lastListViewAdsOffsetY;
    }

    public List<Board> getCachedBoards() {
        return cachedBoards;
    }

    public void setCachedBoards(List<Board> cachedBoards) {
        this.cachedBoards = cachedBoards;
    }

    public List<Ad> getCachedAds() {
        return cachedAds;
    }

    public void setCachedAds(List<Ad> cachedAds) {
        this.cachedAds = cachedAds;
    }

    public boolean isShouldLoadFromCache() {
        return shouldLoadFromCache;
    }

    public void setShouldLoadFromCache(boolean shouldLoadFromCache) {
        this.shouldLoadFromCache = shouldLoadFromCache;
    }

    /**
     * Besides zeroing all four scroll values, this also resets the page index to 0, which the two
     * narrower clear methods below do not touch.
     */
    public void clearAllLastListViewY() {
        this.lastListViewBoardsTopY = 0;
        this.lastListViewBoardsOffsetY = 0;
        this.lastListViewAdsTopY = 0;
        this.lastListViewAdsOffsetY = 0;
        this.currPage = 0;
    }

    public void clearLastListViewBoardsY() {
        lastListViewBoardsTopY = 0;
        lastListViewBoardsOffsetY = 0;
    }

    public void clearLastListViewAdsY() {
        lastListViewAdsTopY = 0;
        lastListViewAdsOffsetY = 0;
    }

    public int getLastListViewBoardsTopY() {
        return lastListViewBoardsTopY;
    }

    public int getLastListViewBoardsOffsetY() {
        return lastListViewBoardsOffsetY;
    }

    public int getLastListViewAdsTopY() {
        return lastListViewAdsTopY;
    }

    public int getLastListViewAdsOffsetY() {
        return lastListViewAdsOffsetY;
    }

}
