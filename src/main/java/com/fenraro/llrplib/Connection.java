/*
 * Connects to a TCP host and port on a background daemon thread, retrying once a second until it
 * connects or is stopped, then reads bytes into a growing DataBuffer. Each read is handed to the
 * ConnectionListener's decode, and every decoded message goes to onReceiveMessage, all on that
 * reader thread. Connect and disconnect events also go to an optional UiConnectionListener, posted
 * through a Handler bound to the constructing thread's Looper. When a connection ends, the thread
 * reconnects only if autoReconnect is set; otherwise it exits and isRunning turns false.
 */
package com.fenraro.llrplib;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Connection implements Runnable {

	public interface UiConnectionListener {
		void onConnected(Connection conn, Object context);

		void onDisconnected(Connection conn, Object context);
	}

	public interface ConnectionListener {
		void onConnected(Connection conn, Object context);

		void onConnectFailed(Connection conn, Object context, IOException ee);

		void decode(Connection conn, Object context, DataBuffer buffer,
				List<Object> messages);

		void onReceiveMessage(Connection conn, Object context, Object message);

		void onDisconnected(Connection conn, Object context, Exception ee);
	}

	public String getHost() {
		return host;
	}

	private final String host;
	private final String id;
	private final int port;
	private final ConnectionListener listener;
	private Object context;
	private DataBuffer inputBuffer;
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private boolean connected;
	private Exception ee;
	private long receiveTime;
	private boolean autoReconnect;
	private UiConnectionListener uiListener;
	private final Handler handler;
	private boolean stop;

	public boolean isAutoReconnect() {
		return autoReconnect;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	public Object getContext() {
		return context;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	public long getReceiveTime() {
		return receiveTime;
	}

	public Connection(String host, int port, ConnectionListener listener) {
		super();
		this.host = host;
		this.port = port;
		this.listener = listener;
		handler = new Handler();
		String[] parts = host.split("\\.");
		// A host made only of dots splits into an empty array, which is why there is a fallback.
		if (parts.length > 0) {
			id = parts[parts.length - 1];
		} else {
			id = "";
		}
	}

	/**
	 * Each call resets stop, allocates a fresh 4096-byte input buffer and starts a new reader
	 * thread named host:port.
	 */
	public void connect() {
		stop = false;
		inputBuffer = new DataBuffer(4096);
		Thread t = new Thread(this);
		t.setName(host + ":" + port);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Closing the socket makes a blocked read throw, so the reader reaches its cleanup; with stop
	 * set, onDisconnected gets a null exception.
	 */
	public void disconnect() {
		stop = true;
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			// ignore
		}
	}

	public boolean isRunning() {
		return !stop;
	}

	public void addUiListener(UiConnectionListener listener) {
		uiListener = listener;
	}

	/**
	 * Writes bytes 0 to position of the buffer, so the caller leaves position at the end of the
	 * message. Returns false when not connected or when the write fails.
	 */
	public boolean send(DataBuffer buffer) {
		boolean success = false;
		if (connected)
			try {
				out.write(buffer.array(), 0, buffer.position());
				success = true;
			} catch (IOException e) {
				Log.d("send", e.toString());
			}
		return success;
	}

	public void run() {
		while (!stop) {
			ArrayList<Object> messages = new ArrayList<Object>(2);
			try {
				ee = null;
				connected = false;
				// Each attempt has a 10-second connect timeout; each failure calls
				// onConnectFailed, closes the socket and waits 1000 ms before retrying.
				do {
					try {
						socket = new Socket();
						socket.connect(new InetSocketAddress(host, port), 10000);
						socket.setKeepAlive(true);
						// A read timeout of 0 blocks without limit, so only a socket close or end
						// of stream ends the read loop.
						socket.setSoTimeout(0);
						socket.setTcpNoDelay(true);
						out = socket.getOutputStream();
						in = socket.getInputStream();
						connected = true;
						listener.onConnected(this, context);
						handler.post(new OnConnectedRunnable());
					} catch (IOException e) {
						Log.d("Connection" + id, e.toString());
						listener.onConnectFailed(this, context, e);
						try {
							if (socket != null)
								socket.close();
						} catch (IOException e1) {
							// Ignore
						}
						connected = false;
						socket = null;
						Thread.sleep(1000);
					}
				} while (!stop && !connected);
				if (connected)
					Log.d("Connection" + id, "Connected");
				int bytesRead = 0;
				while (!stop && bytesRead >= 0) {
					bytesRead = in.read(inputBuffer.array(),
							inputBuffer.position(), inputBuffer.capacity()
									- inputBuffer.position());
					// At end of stream, continue goes straight to the loop test, which then exits
					// because bytesRead is negative.
					if (bytesRead < 0) {
						Log.d("Connection" + id, "read 0 bytes");
						continue;
					}
					receiveTime = System.currentTimeMillis();
					inputBuffer.position(inputBuffer.position() + bytesRead);
					// The limit marks the end of valid bytes, and position is reset to 0 so decode
					// starts at the oldest unconsumed byte.
					inputBuffer.limit(inputBuffer.position());
					if (inputBuffer.position() > 0) {
						inputBuffer.position(0);
						// Decoding repeats while it yields messages and bytes remain, so a decoder
						// facing an incomplete message must add nothing, or the loop keeps calling
						// it.
						do {
							messages.clear();
							listener.decode(this, context, inputBuffer,
									messages);
							for (Object message : messages)
								listener.onReceiveMessage(this, context,
										message);
						} while (messages.size() > 0
								&& inputBuffer.hasRemaining());
						if (inputBuffer.hasRemaining()) {
							// Compacting moves the partial message to the front and leaves
							// position after it; if it fills the whole array (4096 leftover bytes
							// in 4096), the array doubles to 8192 so the next read has room.
							inputBuffer.compact();
							if (inputBuffer.capacity() - inputBuffer.position() <= 0)
								inputBuffer.reallocBuffer();
						} else {
							inputBuffer.position(0);
							inputBuffer.limit(inputBuffer.capacity());
						}
					}
				}
			} catch (Exception e) {
				Log.d("Connection" + id, e.toString());
				ee = e;
			} finally {
				Log.d("Connection" + id,
						String.format("Closing socket, stop %d", stop ? 1 : 0));
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
					if (socket != null && !socket.isClosed()) {
						socket.close();
					}
				} catch (IOException io_e) {
					// ignore
				}
				in = null;
				out = null;
				socket = null;
				connected = false;
				listener.onDisconnected(this, context, stop ? null : ee);
				handler.post(new OnDisconnectedRunnable());
			}
			if (!autoReconnect)
				break;
		}
		// Set here as well so isRunning reports false once the thread ends without an explicit
		// disconnect.
		stop = true;
		Log.d("Connection" + id, "Reader thread about to exit");
	}

	/**
	 * uiListener is read when the Handler runs this, not when it is posted.
	 */
	public class OnDisconnectedRunnable implements Runnable {

		public void run() {
			if (uiListener != null)
				uiListener.onDisconnected(Connection.this, context);
		}
	}

	public class OnConnectedRunnable implements Runnable {

		public void run() {
			if (uiListener != null)
				uiListener.onConnected(Connection.this, context);
		}
	}
}
