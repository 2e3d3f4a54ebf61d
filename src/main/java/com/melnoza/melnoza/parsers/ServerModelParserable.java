/*
 * Contract for turning a server response string into a model of type T.
 */
package com.melnoza.melnoza.parsers;

public interface ServerModelParserable<T> {
    T parse(String s);
}
