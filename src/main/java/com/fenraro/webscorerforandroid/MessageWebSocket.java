/*
 * Wraps a WebSocket client so callers get plain listener callbacks. onOpen sets the connected flag
 * and notifies the connect listener, onMessage forwards each text message to the receive listener,
 * and onClose clears the flag and passes the close code on. Outgoing text gets a blank-line
 * terminator in send, and trySend turns send exceptions into a false return. Static helpers map an
 * http(s) URL to a ws/wss one and build a client from a URL string.
 */
package com.fenraro.webscorerforandroid;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class MessageWebSocket extends WebSocketClient {
    interface ReceiveListener {
        void onMessageReceived(String msg);
    }

    interface ConnectListener {
        void onConnected();
    }

    interface DisconnectListener {
        void onDisconnected(int code);
    }

    private ReceiveListener receiveListener;
    private ConnectListener connectListener;
    private DisconnectListener disconnectListener;
    private boolean connected = false;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setReceiveListener(ReceiveListener receiveListener) {
        this.receiveListener = receiveListener;
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setDisconnectListener(DisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    public MessageWebSocket(URI serverUri) {
        this(serverUri, null);
    }

    public static String urlToWSUrl(String url) {
        if (url.startsWith("http://192.168."))
            return(url.replace("http://", "ws://"));
        else if (url.startsWith("http://"))
            return(url.replace("http://", "wss://"));
        else
            return(url.replace("https://", "wss://"));
    }

    /**
     * Returns null when the URI cannot be parsed or the client cannot be built; listeners must be
     * set afterwards through the setters.
     */
    static public MessageWebSocket createWithUrl(String url) {
        URI serverURI;
        MessageWebSocket client;

        try {
            serverURI = new URI(url);

            client = new MessageWebSocket(serverURI);
        } catch (Exception e) {
            client = null;
        }

        return client;
    }

    public MessageWebSocket(URI serverURI, ReceiveListener receiveListener) {
        super(serverURI);
        this.receiveListener = receiveListener;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        connected = true;
        Log.d("MWS", String.format("Open:%s", handshakedata.getHttpStatusMessage()));

        if (connectListener != null)
            connectListener.onConnected();
    }

    @Override
    public void onMessage(String message) {
        if (receiveListener != null)
            receiveListener.onMessageReceived(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Cleared before notifying, so a disconnect listener already sees isConnected() as false.
        connected = false;
        Log.d("MWS", String.format("Closed:%d, %s, remote %b", code, reason, remote));

        if (disconnectListener != null)
            disconnectListener.onDisconnected(code);
    }

    @Override
    public void onError(Exception ex) {
        // Errors are only logged; the connected flag changes only in onOpen, onClose or
        // setConnected.
        Log.d("MWS", String.format("Error:%s", ex.toString()));
    }

    @Override
    public void send(String text) {
        // Every outgoing message, including those from trySend, is terminated with two newlines.
        super.send(text.concat("\n\n"));
    }

    /**
     * Any exception from send is logged and reported as false instead of being thrown.
     */
    public boolean trySend(String text) {
        boolean success = true;

        try {
            send(text);
        } catch (Exception e) {
            Log.d("MWS", e.toString());
            success = false;
        }

        return success;
    }
}
