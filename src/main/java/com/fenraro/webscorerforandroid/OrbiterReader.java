/*
 * Runs a TCP server that accepts connections from timing readers and turns each reader's line
 * protocol into connect, tag-detection and disconnect callbacks. start() launches the accept
 * thread, which creates one reader thread per socket and adds it to orbiterReaders under the
 * RFIDReader class lock. Each reader thread sends a 'T' time line, answers a 'C' hello with an 'M'
 * clock line, and filters 'D' detections through tagCache and the race's shortest lap before
 * notifying listeners. suspend() closes every socket and the server socket; stop() also clears the
 * cached and persisted last-tag times.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class OrbiterReader extends RFIDReader implements DeviceStatus.DeviceStatusInterface
{
	/**
	 * Called directly on the socket thread that received the line.
	 */
	private final ArrayList<OnDetectedListener> listeners = new ArrayList<>();
	/**
	 * Called through the Handler, on the thread whose Looper the Handler was bound to in the
	 * constructor.
	 */
	private final ArrayList<OnDetectedListener> uiListeners = new ArrayList<>();
	/**
	 * Adding, iterating in suspend() and removing are done while holding the RFIDReader.class
	 * lock.
	 */
	private final ArrayList<OrbiterReaderThread> orbiterReaders = new ArrayList<>();
	/**
	 * Non-null while an accept loop is running; the accept thread sets it back to null when its
	 * run() ends.
	 */
	private OrbiterAcceptThread orbiterAccept;
	private int port;
	private long startTime;
	/**
	 * Last detection time in milliseconds, keyed by the reader's host address; a miss falls back
	 * to the persisted store.
	 */
	private final HashMap<String, Long> lastTagTimes = new HashMap<>();
	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so the reader must be built
	 * on a thread that has one, normally the UI thread.
	 */
	private final Handler handler;
	
	private static final int ORBITER_PORT = 5588;

	public OrbiterReader(Race race)
	{
		this(race, null);
	}
	
	public OrbiterReader(Race race, OnDetectedListener listener)
	{
		super(race);
		if (listener != null)
		{
			listeners.add(listener);
		}
		// Other reader types leave the port at 0 unless setPort is called before start.
		if (type == ReaderType.Orbiter)
		{
			port = ORBITER_PORT;
		}
		startTime = 0;

		handler = new Handler();
	}

	/**
	 * The argument is not used; only the Orbiter type can report true.
	 */
	public boolean isStarted(boolean any)
	{
		boolean ret = false;
		switch (type)
		{
		case Orbiter:
			ret = (orbiterAccept != null);
			break;
		}
		return ret;
	}

	public boolean isConnected(boolean any)
	{
		boolean ret = false;
		switch (type)
		{
		case Orbiter:
			ret = !orbiterReaders.isEmpty();
			break;
		}
		return ret;
	}

	public void resume()
	{
		suspended = false;
		start(0, true);
	}

	/**
	 * startAt becomes startTime, which new reader threads use for their 'T' line; while an accept
	 * thread is alive, a second call changes nothing and its startAt is dropped.
	 */
	public void start(long startAt, boolean resume)
	{
		registerScreenOnOffReceiver();
		switch (type)
		{
		case Orbiter:
			if (orbiterAccept == null)
			{
				startTime = startAt;
				orbiterAccept = new OrbiterAcceptThread();
				orbiterAccept.setPort(port);
				Thread t = new Thread(orbiterAccept);
				t.setDaemon(true);
				t.setName("RFID_Accept");
				t.start();
			}
			break;
		}
	}

	/**
	 * Clears suspended after suspend() sets it, so a stopped reader is not treated as suspended.
	 * Clearing the caches means the next session neither suppresses tags nor resumes its clock
	 * from old detections.
	 */
	public void stop(boolean isError)
	{
		suspend();
		suspended = false;
		tagCache.clear();
		removeAllPersistedLastDetections();
		lastTagTimes.clear();
	}

	public void suspend()
	{
		unregisterScreenOnOffReceiver();

		OrbiterReaderThread reader;

		switch (type)
		{
		case Orbiter:
			// A closed socket makes the reader thread's readLine fail. That thread then waits on
			// this same lock to remove itself, so the list is not changed while this loop runs.
			synchronized (com.fenraro.webscorerforandroid.RFIDReader.class)
			{
				for (OrbiterReaderThread oit : orbiterReaders)
				{
					reader = oit;
					reader.stop();
				}
			}
			if (orbiterAccept != null)
			{
				orbiterAccept.stop();
			}
			break;
		}

		suspended = true;
	}
	
	/**
	 * The list is always empty; the size only sets its initial capacity.
	 */
	public ArrayList<String> unconnectedReaders()
	{
		return new ArrayList<String>(orbiterReaders.size());
	}
	
	@Override
	public boolean isClient()
	{
		return false;
	}
	
	/**
	 * Null and duplicate listeners are ignored; uiThread chooses between direct and Handler-posted
	 * delivery.
	 */
	public void addListener(OnDetectedListener listener, boolean uiThread)
	{
		if (listener == null) { return; }
		if (!uiThread)
		{
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
		else
		{
			if (!uiListeners.contains(listener))
				uiListeners.add(listener);
		}
	}
	
	/**
	 * The UI list is searched only when the listener was not in the background list.
	 */
	public void removeListener(OnDetectedListener listener)
	{
		if (!listeners.remove(listener))
			uiListeners.remove(listener);
	}

	public void clearListeners()
	{
		listeners.clear();
		uiListeners.clear();
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
	
	@Override
	public void setName(String name)
	{
	}
	
	/**
	 * The name is taken from a reader's 'C' line, so this is null before any hello and with no
	 * connections.
	 */
	@Override
	public String getName()
	{
		if (orbiterReaders.size() == 1)
			return orbiterReaders.get(0).getReaderName();
		else if (orbiterReaders.size() > 1)
			return "Multiple";
		
		return null;
	}
	
	@Override
	public HashMap<String, String> getManufacturers()
	{
		return new HashMap<String, String>();
	}

	public class OrbiterAcceptThread implements Runnable
	{
		private int port;
		private boolean stop;
		private ServerSocket serverSocket;

		public OrbiterAcceptThread()
		{
		}

		/**
		 * Closing the server socket makes a blocked accept() throw, which ends run(). The catch
		 * also absorbs the case where the socket does not exist yet.
		 */
		public void stop()
		{
			stop = true;
			try
			{
				serverSocket.close();
			}
			catch (Exception x)
			{
			}
		}

		public void run()
		{
			try
			{
				// A bind failure goes to the catch below and still resets orbiterAccept, so
				// start() can try again.
				serverSocket = new ServerSocket(port);
				Log.d("ACCEPT", "Socket opened");
				while (!stop)
				{
					Socket socket = serverSocket.accept();
					if (debug)
					{
						Intent i = new Intent(RFIDReader.class.getName());
						i.putExtra("debug", "accept completed");
						FenraroApplication.getInstance().sendBroadcast(i);
					}
					synchronized (com.fenraro.webscorerforandroid.RFIDReader.class)
					{
						OrbiterReaderThread reader = new OrbiterReaderThread();
						reader.setSocket(socket);
						orbiterReaders.add(reader);
						Thread t = new Thread(reader);
						t.setDaemon(true);
						t.setName("RFID_Reader");
						t.start();
					}
				}
			}
			catch (Exception x)
			{
				Log.d("ACCEPT", x.toString());
			}
			// Lets isStarted() report false and lets the next start() create a fresh accept
			// thread.
			orbiterAccept = null;
		}

		public int getPort()
		{
			return port;
		}

		public void setPort(int port)
		{
			this.port = port;
		}
	}

	public class OrbiterReaderThread implements Runnable
	{
		private Socket socket;
		private BufferedReader in;
		private PrintWriter out;
		private boolean stop;
		private Timer timer;
		private String readerName;
		private String readerAddress;
		
		public String getReaderName()
		{
			return readerName;
		}

		public void run()
		{
			if (debug)
			{
				Intent i = new Intent(RFIDReader.class.getName());
				i.putExtra("debug", "receive thread started");
				FenraroApplication.getInstance().sendBroadcast(i);
			}
			SoundPoolPlayer spp = FenraroApplication.getInstance().getSpp();
			try
			{
				socket.setKeepAlive(true);
				socket.setSoTimeout(0);
				socket.setTcpNoDelay(true);
				readerAddress = socket.getInetAddress().getHostAddress();
				out = new PrintWriter(socket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(socket
						.getInputStream()));
				// startTime and now are in milliseconds. Dividing by 10 and then by 100 gives
				// whole seconds, for example 3,600,000 ms gives "T3600". A startTime of 0 uses the
				// current clock instead.
				long now = System.currentTimeMillis();
				long milliStart = startTime / 10;
				if (milliStart == 0)
				{
					milliStart = now / 10;
				}
				long start = milliStart / 100;
				long centiStart = milliStart % 100;

				String msg = String.format("Set time %d", start);
				Log.d("RFID", msg);
				String line = "T" + start;
				out.println(line);
				out.flush();
				timer = new Timer();
				// The first heartbeat goes out after 60 s and then every 60 s, on the Timer's own
				// thread.
				timer.scheduleAtFixedRate(new HeartbeatTask(), 60000, 60000);

				long milliClock = 0;
				try
				{
				while (!stop)
				{
					line = in.readLine();
					if (line == null)
						break;
					Log.d("RFID", line);
					if (debug)
					{
						Intent i = new Intent(RFIDReader.class.getName());
						i.putExtra("debug", line);
						FenraroApplication.getInstance().sendBroadcast(i);
					}
					// An empty line makes charAt throw, which is caught below and ends the
					// connection like a disconnect.
					char msgType = line.charAt(0);
					if (msgType == 'C')
					{
						if (debug)
							spp.beep();
						String[] s = line.substring(1).split(" ");
						readerName = s[0];
						// The clock resumes from this reader's last detection, else from the race
						// start, both in ms; 12,345 ms becomes hundredths 1234 and is sent as "M12
						// 34".
						Long lastTime = getLastTagTime(readerAddress);
						long clock;
						if (lastTime != null)
							clock = lastTime / 10;
						else
							clock = race.getStartTime() / 10;
						line = "M" + (clock / 100) + " " + (clock % 100);
						out.println(line);
						out.flush();
						for (OnDetectedListener l : listeners)
						{
							try
							{
								l.onConnected(OrbiterReader.this, readerName);
							}
							catch (Exception px)
							{
							}
						}
						handler.post(new OnConnectedRunnable(readerName));
						Intent i = new Intent(RFIDReader.class.getName());
						i.putExtra("status", "connected");
						FenraroApplication.getInstance().sendBroadcast(i);
					}
					else if (msgType == 'H')
					{
					}
					else if (msgType == 'D')
					{
						// Fields after 'D' are tag, whole seconds and hundredths; "DABC 12 34"
						// gives 1000 × (12 + 0.34) = 12,340 ms.
						String[] s = line.substring(1).split(" ");
						milliClock = (long) (1000 * (Double.parseDouble(s[1]) + Double
								.parseDouble(s[2]) / 100));
						// Saved before the duplicate check, so suppressed reads still move the
						// resume clock used by a later 'C'.
						saveLastTagTime(readerAddress, milliClock);
						String cacheKey = tagToKey(s[0]);
						Long lastTime = tagCache.get(cacheKey);
						// A read within shortestLap seconds of the cached time is dropped and the
						// cache is left unchanged. With a 30 s lap, reads at 10,000 and 35,000 ms
						// give 25,000 < 30,000, so the second is dropped.
						if (lastTime != null
								&& milliClock - lastTime < race.getShortestLap() * 1000L)
						{
							// Tag already seen
							continue;
						}
						// Cached before isValidDetect, so a detection it rejects still opens a new
						// suppression window.
						tagCache.put(cacheKey, milliClock);
						Racer racer = race.findRacerByTag(s[0]);
						if (isValidDetect(racer, cacheKey, milliClock, tagCache))
						{
							for (OnDetectedListener l : listeners)
							{
								try
								{
									l.onTagDetected(OrbiterReader.this, s[0],
											milliClock, racer, readerAddress, 0, 0, 0);
								}
								catch (Exception px)
								{
								}
							}
							// UI listeners receive a null reader address, unlike the direct
							// listeners above.
							handler.post(new OnDetectedRunnable(s[0], milliClock, racer));
						}
					}
				}
				}
				catch (Exception rx)
				{
					Log.d("RECEIVE", rx.toString());
				}
				Log.d("RFID", "Disconnected");
				for (OnDetectedListener l : listeners)
				{
					try
					{
						l.onDisconnected(OrbiterReader.this, readerName);
					}
					catch (Exception px)
					{
					}
				}
				handler.post(new OnDisconnectedRunnable(readerName));
				// 'Q' is attempted only when the local side asked this thread to stop.
				if (stop && socket.isConnected())
					out.println("Q");
			}
			catch (Exception x)
			{
				Log.d("RECEIVE", x.toString());
			}
			finally
			{
				try
				{
					out.close();
					in.close();
					if (!socket.isClosed())
						socket.close();
				}
				catch (Exception x)
				{
				}
			}

			// Cancelling stops the heartbeat task from writing to the closed stream.
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}

			stop = true;
			// Once the last thread removes itself, isConnected() reports false.
			synchronized (com.fenraro.webscorerforandroid.RFIDReader.class)
			{
				orbiterReaders.remove(this);
				Intent i = new Intent(RFIDReader.class.getName());
				i.putExtra("status", "disconnected");
				FenraroApplication.getInstance().sendBroadcast(i);
			}
		}
		
		/**
		 * Memory is checked before the persisted store; the result is null when neither has this
		 * address.
		 */
		private Long getLastTagTime(String readerAddress)
		{
			Long ret = lastTagTimes.get(readerAddress);
			if (ret == null)
			{
				ret = getLastPersistedDetection(readerAddress);
			}
			return ret;
		}
		
		/**
		 * Keeps the memory map and the persisted store in step, so a restart can still resume the
		 * clock.
		 */
		private void saveLastTagTime(String readerAddress, long lastTagTime)
		{
			lastTagTimes.put(readerAddress, lastTagTime);
			persistLastDetection(readerAddress, lastTagTime);
		}

		private void sendHeartbeat()
		{
			out.println("H");
			out.flush();
		}

		public void stop()
		{
			stop = true;
			try
			{
				socket.close();
			}
			catch (Exception x)
			{
			}
		}

		public void setSocket(Socket socket)
		{
			this.socket = socket;
		}

		/**
		 * Runs on the Timer thread; the stop flag keeps it silent once the connection is ending.
		 */
		public class HeartbeatTask extends TimerTask
		{
			public void run()
			{
				if (!stop)
					sendHeartbeat();
			}
		}
	}

	/**
	 * Posted to the Handler so UI listeners run on its thread. Each listener's exception is
	 * swallowed so the rest are still called.
	 */
	public class OnConnectedRunnable implements Runnable
	{
		private final String name;
		
		public OnConnectedRunnable(String name)
		{
			this.name = name;
		}
		
		public void run()
		{
			for (OnDetectedListener l : uiListeners)
			{
				try
				{
					l.onConnected(OrbiterReader.this, name);
				}
				catch (Exception px)
				{
				}
			}
		}
	}
	
	public class OnDisconnectedRunnable implements Runnable
	{
		private final String name;
		
		public OnDisconnectedRunnable(String name)
		{
			this.name = name;
		}
		
		public void run()
		{
			for (OnDetectedListener l : uiListeners)
			{
				try
				{
					l.onDisconnected(OrbiterReader.this, name);
				}
				catch (Exception px)
				{
				}
			}
		}
	}
	
	/**
	 * Carries a copy of the detection values, because the reader thread keeps parsing while this
	 * waits in the queue.
	 */
	public class OnDetectedRunnable implements Runnable
	{
		private final String rfidTag;
		private final Racer racer;
		private final long detectTime;
		
		public OnDetectedRunnable(String rfidTag, long detectTime, Racer racer)
		{
			this.rfidTag = rfidTag;
			this.detectTime = detectTime;
			this.racer = racer;
		}
		
		public void run()
		{
			for (OnDetectedListener l : uiListeners)
			{
				try
				{
					l.onTagDetected(OrbiterReader.this, rfidTag, detectTime, racer, null, 0, 0, 0);
				}
				catch (Exception px)
				{
				}
			}
		}
	}
}
