/*
 * Generic pair whose first element is fixed at construction and whose second is replaced in place
 * through setSecond.
 */
package com.melnoza.melnoza.models;

/**
 * An item and a value that can change, such as a picker entry and its selected flag.
 */
public class MutablePair<F, S> {
    private F first;
    private S second;

    public MutablePair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    public void setSecond(S second) {
        this.second = second;
    }
}
