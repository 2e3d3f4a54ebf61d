/*
 * Marker interface with no methods; types opt in by implementing it.
 */
package com.melnoza.melnoza.interfaces;

public interface NonBackstackable {

}
