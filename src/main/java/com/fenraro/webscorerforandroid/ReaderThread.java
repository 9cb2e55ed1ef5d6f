package com.fenraro.webscorerforandroid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to handle generic management of a Reader through a TCP connection
 */
public abstract class ReaderThread implements Runnable {
    // Period between keep-alive messages (in milliseconds).
    private static final int KEEP_ALIVE_PERIOD = 30000;
    /**
     * Reader state
     */
    public enum ReaderState {Disconnected, Connected, Stopped, Started};
    /**
     * The reader's unique Id.
     */
    protected final String id = "";
    /**
     * The address and port of the reader
     */
    protected final String address;
    protected final int port;
    protected String cr = "";
    protected ReaderState state;
    protected Socket socket;
    protected PrintWriter out;
    protected BufferedReader in;
    /**
     * Flag indicating whether to stop doing anything.
     */
    protected boolean stop;
    /**
     * watchDog detects when the socket has gone down
     */
    protected int watchDogCounter;
    /**
     * Timer to check for socket disconnect.
     */
    private Timer watchDog;

    /**
     * Constructor
     *
     * @param address : the remote address of the reader
     * @param port    : the TCP port of the reader.
     */
    public ReaderThread(String address, int port) {
        this.address = address;
        this.port = port;
        this.state = ReaderState.Disconnected;
    }

    /**
     * Request the reader stop reading. This is invoked from the user thread
     */
    public void stop() {
        this.stop = true;

        // Tell reader via socket to stop/disconnect (if connected)
        try {
            if (this.socket != null) {
                // When reading has started, the socket stays open and only a stop operation is
                // sent. The run loop then ends once a line arrives or the reader closes the
                // connection.
                if (this.state == ReaderState.Started) {
                    // Send reader a stop operation
                    this.stopReading();
                    Log.d("ReaderThread", "Sent stop operation");
                } else {
                    // Cleanly disconnect reader connection if not already started
                    this.cancelWatchDog();
                    this.socket.close();
                }
            }
        } catch (Exception e) {
            // ignore, just stopping
        }
    }

    /**
     * Cancel the watch dog timer
     */
    protected void cancelWatchDog() {
        if (this.watchDog != null) {
            this.watchDog.cancel();
            this.watchDog = null;
        }
    }

    /**
     * Start checking connection keep-alive with a timer.
     */
    protected void startWatchDog() {
        // Setup timer to detect if reader goes down
        this.watchDogCounter = 0;
        this.watchDog = new Timer();
        // The first tick comes at 60 s, then every 30 s. Unless watchDogCounter is reset between
        // ticks, the third tick (at 120 s) closes the socket. That makes the blocked readLine fail
        // and run() reconnects. The earlier ticks send keep-alives.
        this.watchDog.schedule(new TimerTask() {

            @Override
            public void run() {
                ReaderThread.this.watchDogCounter++;
                Log.d("watchDog", String.format("watchDog timer expired %d", ReaderThread.this.watchDogCounter));
                if (ReaderThread.this.watchDogCounter >= 3) {
                    Log.d("watchDog", "Closing socket");
                    // Cancelled before closing, so no further ticks touch the socket.
                    ReaderThread.this.cancelWatchDog();
                    try {
                        ReaderThread.this.socket.close();
                    } catch (IOException ioe) {
                        // ignore any errors reported when we close the socket here.
                    }
                } else {
                    sendKeepAlive();
                }
            }
        }, 60000, KEEP_ALIVE_PERIOD);

    }

    /**
     * Send a block of data to the reader
     *
     * @param block the data to send
     */
    public void sendMessage(String block) {
        if (this.out != null) {
            Log.d("ReaderThread", String.format(">%s", block));
            this.out.println(block + this.cr);
            this.out.flush();
        }
    }

    @Override
    public void run() {
        Log.d("ReaderThread", String.format("Reader thread started %s:%d", this.address, this.port));
        while (!this.stop) {
            // Setup socket connection
            try {
                this.state = ReaderState.Disconnected;
                do {
                    try {
                        // Connect socket for reader
                        this.socket = new Socket();
                        // Each attempt times out after 10 s. A failed attempt waits 1 s before
                        // retrying.
                        this.socket.connect(new InetSocketAddress(this.address, this.port), 10000);
                        this.socket.setKeepAlive(true);
                        this.socket.setSoTimeout(0);    // block indefinitely
                        this.socket.setTcpNoDelay(true);
                        this.out = new PrintWriter(this.socket.getOutputStream(), true);
                        this.in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
                        this.state = ReaderState.Connected;
                    } catch (IOException ioe) {
                        Log.d("ReaderThread", ioe.toString());
                        try {
                            this.state = ReaderState.Disconnected;
                            if (this.socket != null) {
                                this.socket.close();
                            }
                        } catch (IOException ioe2) {
                            // ignore
                        }
                        this.socket = null;
                        Thread.sleep(1000);
                    }
                } while (!this.stop && this.state == ReaderState.Disconnected);
                if (this.state == ReaderState.Connected) {
                    Log.d("ReaderThread", "Connected");
                    this.connected();
                }
                while (!this.stop) {
                    // Here in is non-null: either the connect succeeded, or stop is set and this
                    // loop is skipped. With SoTimeout 0, readLine blocks until a line arrives or
                    // the socket closes, so stop is only noticed after one of these.
                    String line = this.in.readLine();
                    if (line == null) {
                        break;
                    }
                    // The time is taken right after the read and before decoding, so slow decoding
                    // does not shift it.
                    long time = System.currentTimeMillis();
                    if (line.length() == 0) {
                        continue;
                    }
                    this.decodeLine(line, time);
                }
            } catch (Exception e) {
                Log.e("ReaderThread", e.toString(), e);
            } finally {
                Log.d("ReaderThread", "Closing socket");
                try {
                    this.cancelWatchDog();
                    if (this.in != null) {
                        this.in.close();
                    }
                    if (this.out != null) {
                        this.out.close();
                    }
                    if (this.socket != null && !this.socket.isClosed()) {
                        this.socket.close();
                    }
                } catch (IOException ioe) {
                    // ignore
                }
                this.in = null;
                this.out = null;
                this.socket = null;
                // Called after every pass, including a pass where the connect never succeeded
                // because stop was set.
                this.disconnected();
            }
        }
        // Holds the RFIDReader class lock, so code locking on it sees the final state change and
        // stopped() together.
        synchronized (RFIDReader.class) {
            this.state = ReaderState.Disconnected;
            this.stopped();
        }
        Log.d("ReaderThread", "Reader thread about to exit");
    }

    /**
     * Decode each line of data coming from reader
     *
     * @param line the line received
     * @param time the time the line was received (in milliseconds)
     */
    protected abstract void decodeLine(String line, long time);

    /**
     * We have connected to the reader
     */
    protected abstract void connected();

    /**
     * We have disconnected from the reader
     */
    protected abstract void disconnected();

    /**
     * Reading has started
     */
    protected abstract void started();

    /**
     * The reader thread has stopped
     */
    protected abstract void stopped();

    /**
     * Send operation to reader to stop reading.
     */
    protected abstract void stopReading();

    /**
     * Send a keep-alive message to the reader
     */
    protected abstract void sendKeepAlive();
}
