/*
 * Stand-in for vivo's push SDK com.vivo.push.IPushActionListener (a vendor AAR not served by the package
 * registry here): the outcome of a push switch; state 0 is success, anything else a failure.
 */
package com.vivo.push;

public interface IPushActionListener {

    void onStateChanged(int state);
}
