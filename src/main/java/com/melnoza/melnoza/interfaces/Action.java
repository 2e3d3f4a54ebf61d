/*
 * Callback with no arguments and no result, run through execute.
 */
package com.melnoza.melnoza.interfaces;

public interface Action {

    public void execute();
}
