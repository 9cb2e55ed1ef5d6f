/*
 * Connects to a TCP timing reader over a line-based, semicolon-separated text protocol and turns
 * its pushed passings into tag detections for a race. The outer reader owns the address, the clock
 * offset and the passing counter, and the inner thread drives the handshake. The handshake runs
 * GETPROTOCOL, SETPROTOCOL if needed, STOPOPERATION, SETTIME, SETPUSHPASSINGS and STARTOPERATION,
 * each reply triggering the next command. Passings are filtered by passing number and by shortest
 * lap time before reaching the listener. A primary reader built from an address array creates
 * secondary readers from the remaining addresses, and start, stop and the status queries can fan
 * out to them.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Detection, connect and disconnect callbacks go to the single stored listener, which is also
 * copied to every secondary reader.
 */
public class RaceResultReader extends RFIDReader implements DeviceStatus.DeviceStatusInterface {
	private String readerAddress;
	private int readerPort;
	private Handler handler;
	//timeDelta is added to each readerTime to convert to phone time
	private long timeDelta;
	/**
	 * Highest passing number accepted so far; passings at or below it are dropped as repeats.
	 */
	private int lastPassingMumber;
	private OnDetectedListener listener;
	private String name;
	/**
	 * Only the public array constructor sets this, so readers built through the protected
	 * constructor are secondaries and do not register the screen on/off receiver.
	 */
	private boolean primary;
	private RRReaderThread readerThread;
	public static final int RR_PORT=3601;

	protected RaceResultReader(String ipaddr, int port, Race race) {
		super(race);
		timeDelta=0;
		lastPassingMumber=0;
		initWithAddress(ipaddr, port);
	}

	public RaceResultReader(Race.IpAddress[] ipaddr, Race race) {
		super(race);
		timeDelta=0;
		lastPassingMumber=0;
		primary=true;
		if(ipaddr!=null&&ipaddr.length>0){
			initWithAddress(ipaddr[0].address, ipaddr[0].port);
			// initWithAddress has just pointed sharedTagCache at this reader's own cache, so this
			// cache is the one handed on for the secondary readers.
			createSecondaryReaders(type, ipaddr, sharedTagCache, false);
		}
	}

	@Override
	public void setAddresses(Race.IpAddress[] ipaddr) {
		// Addresses cannot change while this reader and all secondaries are running.
		if(isStarted(true)) return;
		if(ipaddr!=null&&ipaddr.length>0){
			lastPassingMumber=0;
			readerAddress=ipaddr[0].address;
			readerPort=ipaddr[0].port;
			// A port of 0 means the default reader port 3601.
			if(readerPort==0)
				readerPort=RR_PORT;
			createSecondaryReaders(type, ipaddr, sharedTagCache, false);
			// Listeners are re-added because the secondary readers may have been rebuilt for the
			// new addresses.
			for(RFIDReader reader:readerList)
				reader.addListener(listener, false);
		}
	}

	private void initWithAddress(String ipaddr, int port){
		sharedTagCache=tagCache;
		readerAddress=ipaddr;
		this.name=ipaddr;
		readerPort=port==0?RR_PORT:port;
		lastPassingMumber=0;
		String[] octets=name.split("\\.");
		if(octets.length>0)
			id=octets[octets.length-1];
		// Bound to the looper of the constructing thread; connect and disconnect callbacks are
		// posted through it.
		handler=new Handler();
	}
	@Override
	public void addListener(OnDetectedListener listener, boolean withReaders) {
		this.listener=listener;
		for(RFIDReader reader: readerList)
			reader.addListener(listener, withReaders);
	}
	@Override
	public void clearListeners() {
		listener=null;
		for(RFIDReader reader:readerList)
			reader.clearListeners();
	}

	@Override
	public void start(long when, boolean all) {
		// The thread is created only while none exists; stopped() clears the field, so a new
		// thread can start only after the old one has ended.
		if(readerThread==null){
			if(primary)
				registerScreenOnOffReceiver();
			readerThread=new RRReaderThread(readerAddress, readerPort);
			Thread runner=new Thread(readerThread);
			runner.setName("RaceResult:"+name);
			runner.setDaemon(true);
			runner.start();
		}
		if(all)
			for(RFIDReader reader:readerList)
				reader.start(when, false);
	}

	@Override
	public void stop(boolean all) {
		if(readerThread!=null){
			if(primary)
				unregisterScreenOnOffReceiver();
			readerThread.stop();
			// Clearing the cache stops earlier reads from blocking detections after a restart.
			tagCache.clear();
		}
		if(all)
			for(RFIDReader reader:readerList)
				reader.stop(false);
	}

	@Override
	public boolean isStarted(boolean all) {
		if(readerThread==null)
			return false;
		if(all)
			for(RFIDReader reader:readerList)
				if(!reader.isStarted(false))
					return false;
		return true;
	}

	@Override
	public boolean isConnected(boolean all) {
		// A socket that is open but still in the handshake does not count; only the Started state,
		// set once STARTOPERATION succeeds, is connected.
		if(readerThread==null||readerThread.state!=ReaderThread.ReaderState.Started)
			return false;
		if(all)
			for(RFIDReader reader:readerList)
				if(!reader.isConnected(false))
					return false;
		return true;
	}

	public class RRReaderThread extends ReaderThread implements Runnable {
		private double protocolVersion;
		private boolean gotVersionResponse;
		private boolean resume;
		private final SimpleDateFormat rrDateFormat;
		private final static String timeFormat="yyyy-MM-dd HH:mm:ss.SSS";
		protected final FenraroApplication theApp;
		protected final SoundPoolPlayer spp;

		public RRReaderThread(String ipaddr, int port) {
			super(ipaddr, port);
			cr="\r";
			resume=false;
			theApp=FenraroApplication.getInstance();
			spp=theApp.getSpp();
			rrDateFormat = new SimpleDateFormat(timeFormat,Locale.US);
		}

		public long readerTimeToLocalTime(long readerTime){
			return readerTime+timeDelta;
		}

		@Override
		protected void started() {
			if(debug){
				Intent intent = new Intent(RFIDReader.class.getName());
				intent.putExtra("debug","receive thread started");
				FenraroApplication.getInstance().sendBroadcast(intent);
			}
		}

		@Override
		protected void connected() {
			// Reports the connection, resets per-connection state, and starts the handshake with
			// GETPROTOCOL.
			handler.post(new OnConnectedRunnable());
			Intent intent = new Intent(RFIDReader.class.getName());
			intent.putExtra("status", "connected");
			FenraroApplication.getInstance().sendBroadcast(intent);
			gotVersionResponse=false;
			// Without a resume the passing counter restarts at 0, so the reader's numbering is
			// accepted from the start again.
			if(!resume)
				lastPassingMumber=0;
			(new Handler(Looper.getMainLooper())).postDelayed(() -> {
				// If GETPROTOCOL has had no answer after 2 seconds, the socket is closed, which
				// ends this connection attempt.
				if (state == ReaderState.Connected&&!gotVersionResponse)
					try {
						socket.close();
					} catch (IOException ignored) {}
					}, 2000);
			sendMessage("GETPROTOCOL");
		}

		@Override
		protected void disconnected() {
			handler.post(new OnDisconnectedRunnable());
			Intent intent = new Intent(RFIDReader.class.getName());
			intent.putExtra("status", "disconnected");
			FenraroApplication.getInstance().sendBroadcast(intent);
		}

		@Override
		protected void stopped() {
			// Lets start() create a new thread.
			readerThread=null;
			Intent intent = new Intent(RFIDReader.class.getName());
			intent.putExtra("status", "stopped");
			FenraroApplication.getInstance().sendBroadcast(intent);
		}

		@Override
		protected void stopReading() {
			sendMessage("STOPOPERATION");
		}

		@Override
		protected void sendKeepAlive() {
			sendMessage("PING");
		}

		@Override
		protected void decodeLine(String line, long msecs) {
			Log.d("RRReader", "<" + line);
			if (debug) {
				Intent intent = new Intent(RFIDReader.class.getName());
				intent.putExtra("debug", line);
				theApp.sendBroadcast(intent);
			}
			// Each received line cancels the watchdog; it is restarted below once the protocol
			// version is known and the link is up.
			cancelWatchDog();
			switch (decodeMsgType(line)) {
			case 0:
				Log.d("decodeLine",
						String.format("Unknown message: %s", line));
				break;
			case 1:
				decodeTag(line, msecs);
				break;
			case 2:
				// Each reply is accepted only in the state that the matching command was sent
				// from, so stray replies cannot advance the handshake.
				if (state == ReaderState.Connected)
					decodeGetVersion(line);
				break;
			case 3:
				if (state == ReaderState.Connected)
					decodeSetVersion(line);
				break;
			case 4:
				if (state == ReaderState.Stopped)
					decodeSetTime(line, msecs);
				break;
			case 5:
				if (state == ReaderState.Stopped)
					decodeSetPushMode(line);
				break;
			case 6:
				if (state == ReaderState.Stopped)
					decodeStartOperation(line);
				break;
			case 7:
				if (state == ReaderState.Connected)
					decodeStopOperation(line);
				else {
					Log.d("decodline", "STOPOPERATION ok, close socket");
					try {
						socket.close();
					} catch (IOException ignored) {}
					return;
				}
				break;
			case 8:
				watchDogCounter=0;
				break;
			}
			if (state != ReaderState.Disconnected && gotVersionResponse) {
				startWatchDog();
			}
		}

		private int decodeMsgType(String line) {
			if (line.startsWith("#P;"))
				return 1;
			if (line.startsWith("GETPROTOCOL"))
				return 2;
			if (line.startsWith("SETPROTOCOL"))
				return 3;
			if (line.startsWith("SETTIME"))
				return 4;
			if (line.startsWith("SETPUSHPASSINGS"))
				return 5;
			if (line.startsWith("STARTOPERATION"))
				return 6;
			if (line.startsWith("STOPOPERATION"))
				return 7;
			if (line.startsWith("PING;PONG"))
				return 8;
			return 0;
		}

		private void decodeTag(String line, long msecs) {
			try {
				int passingNumber;
				// Expected fields: "#P", passing number, tag, date, time.
				String[] fields = line.split(";");
				if (fields.length < 5)
					return;
				if (fields[1].length() > 0)
					try {
						passingNumber = Integer.parseInt(fields[1]);
					} catch (Exception e) {
						Log.d("decodeTag", "Invalid passing number!");
						passingNumber = 0;
					}
				else
					passingNumber = lastPassingMumber + 1;
				// With last = 41, passing 42 is accepted, 41 is dropped, and an unparsable number
				// becomes 0 and is dropped too.
				if (passingNumber <= lastPassingMumber)
					return;
				lastPassingMumber = passingNumber;
				// The reader's own timestamp, shifted by timeDelta, replaces the time the line was
				// received.
				msecs = readerTimeToLocalTime(parseTime(fields[3], fields[4]));
				String tagKey=tagToKey(fields[2]);
				Long lastDetectTime = sharedTagCache.get(tagKey);
				// A shortest lap of 30 seconds drops a second read of the same tag within 30000 ms
				// of the first.
				if (lastDetectTime != null && (msecs-lastDetectTime) < race.getShortestLap()*1000L)
					return;
				// The cache is updated before the validity check, so a rejected read still starts
				// a new shortest-lap window.
				sharedTagCache.put(tagKey, msecs);
				Racer racer = race.findRacerByTag(fields[2]);
				boolean isValidDetect=isValidDetect(racer, tagKey, msecs, sharedTagCache);
				if(isValidDetect&&listener != null)
					listener.onTagDetected(RaceResultReader.this,
							fields[2], msecs, racer, name, 0, 0, 0);
			} catch (Exception ignored) {}
		}

		private void decodeGetVersion(String line) {
			String[] fields = line.split(";");
			if (fields.length < 4)
				return;
			try {
				gotVersionResponse = true;
				double foundVersion = Double.parseDouble(fields[1]);
				// A current version of 1.5 or more is used as 1.5 directly; otherwise the fourth
				// field is checked and, if 1.5 or more, requested through SETPROTOCOL.
				if (foundVersion >= 1.5) {
					protocolVersion = 1.5;
					if(!resume)
						sendMessage("STOPOPERATION");
					else
						sendMessage("SETPUSHPASSINGS;1;1");
				} else {
					foundVersion = Double.parseDouble(fields[3]);
					if (foundVersion >= 1.5) {
						protocolVersion = foundVersion;
						sendMessage(String.format(Locale.US,"SETPROTOCOL;%1.1f",protocolVersion));
					} else
						Log.d("GetVersion",
								"Reader does not support v1.5+ protocol");
				}
			} catch (NumberFormatException e) {
				Log.d("GetVersion",
						String.format("Exception:%s", e.getMessage()));
			}
		}

		private void decodeSetVersion(String line) {
			String[] fields = line.split(";");
			if (fields.length > 1)
				try {
					double foundVersion = Double.parseDouble(fields[1]);
					// The handshake continues only when the reader confirms exactly the version
					// that was requested.
					if (foundVersion == protocolVersion) {
						if(resume)
							sendMessage("SETPUSHPASSINGS;1;1");
						else
							sendMessage("STOPOPERATION");
					}
				} catch (NumberFormatException e) {
					Log.d("SetVersion",
							String.format("Exception:%s", e.getMessage()));
				}
		}

		private void decodeStopOperation(String line) {
			String[] fields = line.split(";");
			if (fields.length > 1)
				if (fields[1].equalsIgnoreCase("OK")
						|| fields[1].equalsIgnoreCase("TESTMODE")) {
					// The reader is now idle, and its clock is set to the phone's current date and
					// time.
					state=ReaderState.Stopped;
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
					Date now = new Date();
					sendMessage(String.format("SETTIME;%s;%s",
							df.format(now), tf.format(now)));
				} else
					Log.d("StopOperation",
							String.format("Failed:%s", fields[1]));
		}

		private void decodeStartOperation(String line) {
			String[] fields = line.split(";");
			if (fields.length > 1)
				if (fields[1].equalsIgnoreCase("OK")
						|| fields[1].equalsIgnoreCase("OPERATIONMODE")) {
					// Handshake complete; from here on isConnected reports true.
					state=ReaderState.Started;
					resume=false;
					Intent intent = new Intent(RFIDReader.class.getName());
					intent.putExtra("status", "active");
					FenraroApplication.getInstance().sendBroadcast(intent);
					Log.d("RRReader", "Reader operational");
				} else
					Log.d("StartOperation",
							String.format("Failed:%s", fields[1]));
		}

		private void decodeSetTime(String line, long msecs) {
			String[] fields = line.split(";");
			if (fields.length > 2) {
				long readerTime=parseTime(fields[1], fields[2]);
				// If the phone received the reply at 1000500 ms and the reader reports 1000000 ms,
				// timeDelta is 500 and every later reader time is shifted by +500.
				if(readerTime>0)
					timeDelta=msecs-readerTime;
				// Passings are then pushed to the phone, and a reply of "1" in the second field
				// leads to STARTOPERATION.
				sendMessage("SETPUSHPASSINGS;1;0");
			}
		}

		private void decodeSetPushMode(String line) {
			String[] fields = line.split(";");
			if (fields.length > 2)
				if (fields[1].equalsIgnoreCase("1"))
					sendMessage("STARTOPERATION");
				else
					Log.d("SetPushMode",
							String.format("Failed:%s", fields[1]));
		}

		private long parseTime(String readerDate, String readerTime) {
			//The readerDate can be 0000-00-00, in which case we use the current system date
			if(readerDate.startsWith("0000-")){
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				Date now = new Date();
				readerDate=df.format(now);
			}
			try {
				Date date = rrDateFormat.parse(readerDate+" "+readerTime);
				if (date != null)
					return date.getTime();
			} catch (ParseException e) {
			}
			// 0 marks an unparsable time; decodeSetTime then keeps the old offset.
			return 0;
		}

		private long getLastPassingNumber(String tagKey) {
			Long lastPassingNumber=getLastPersistedDetection(tagKey);
			if(lastPassingNumber!=null)
				return lastPassingNumber.longValue();
			return 0;
		}

		private void saveLastPassingNumber(String tagKey, long lastPassingNumber) {
			persistLastDetection(tagKey, lastPassingNumber);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public class OnConnectedRunnable implements Runnable {
		public OnConnectedRunnable() {
		}

		@Override
		public void run() {
			if (listener != null)
				listener.onConnected(RaceResultReader.this, name);
		}
	}

	public class OnDisconnectedRunnable implements Runnable {
		public OnDisconnectedRunnable() {
		}

		@Override
		public void run() {
			if (listener != null)
				listener.onDisconnected(RaceResultReader.this, name);
		}
	}

	@Override
	public void setName(String name) {
		//The name is fixed to the reader address
	}

	@Override
	public ArrayList<String> unconnectedReaders(){
		// Lists the addresses of this reader and of each secondary that is not connected; each
		// secondary is cast to RaceResultReader, so all must be of this type.
		ArrayList<String> unconnectedReaders=new ArrayList<String>(readerList.size() + 1);
			if(!isConnected(false))
				unconnectedReaders.add(readerAddress);
			for (RFIDReader reader : readerList)
				if (!reader.isConnected(true))
					unconnectedReaders.add(((RaceResultReader) reader).readerAddress);
		return unconnectedReaders;
	}

	@Override
	public HashMap<String, String> getManufacturers(){
		return new HashMap<String, String>();
	}

	@Override
	public boolean isClient(){
		return true;
	}

	@Override
	public void suspend(){
		stop(true);
	}

	@Override
	public void resume(){
		start(0,true);
	}
}
