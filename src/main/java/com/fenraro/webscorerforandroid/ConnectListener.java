/*
 * Single-method callback for reporting that a connection was established.
 */
package com.fenraro.webscorerforandroid;

interface ConnectListener {
    void onConnected();
}
