/*
 * Holds two string constants naming custom permissions, grouped in a nested permission class.
 */
package com.melnoza.melnoza;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.melnoza.melnoza.permission.MAPS_RECEIVE";

        public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
    }
}
