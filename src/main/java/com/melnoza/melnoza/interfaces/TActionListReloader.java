/*
 * Callback given a value of type T and a pulled-to-refresh flag.
 */
package com.melnoza.melnoza.interfaces;

public interface TActionListReloader<T> {

    public void execute(T listener, boolean pulledToRefresh);
}
