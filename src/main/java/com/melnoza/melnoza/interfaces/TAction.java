/*
 * Single-argument callback whose argument type T is chosen by the implementer.
 */
package com.melnoza.melnoza.interfaces;

public interface TAction<T> {

    public void execute(T argument);
}
