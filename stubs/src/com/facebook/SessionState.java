// Stand-in for the Facebook SDK 3.x for this app's local runs:
// the states a Session passes through here.
package com.facebook;

/**
 * The SDK's SessionState has further states, such as CREATED and CLOSED.
 */
public enum SessionState {
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED
}
