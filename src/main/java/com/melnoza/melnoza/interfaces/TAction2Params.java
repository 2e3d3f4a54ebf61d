/*
 * Two-argument callback with a separate generic type for each argument.
 */
package com.melnoza.melnoza.interfaces;

public interface TAction2Params<T1, T2> {

    public void execute(T1 argument1, T2 argument2);
}
