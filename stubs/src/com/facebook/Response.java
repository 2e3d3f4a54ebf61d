// Stand-in for the Facebook SDK 3.x for this app's local runs:
// the type of a request's response (the callbacks get null: nothing is read from it).
package com.facebook;

/**
 * No members here, unlike the SDK's Response, which carries the result and any error.
 */
public class Response {
}
