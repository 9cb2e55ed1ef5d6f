package com.fenraro.webscorerforandroid;

/**
 *
 * This API allows access to receiving data.
 *  
 */
interface ReceiveListener {
    /**
     * This method is called whenever data is received.
     * <p>
     * @param message Received message
     */
    void onMessageReceived(final String message);
}
