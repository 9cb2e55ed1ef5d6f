/*
 * Stand-in for an Orbiter RFID reader. Here the app listens (OrbiterReader, TCP port 5588) and
 * the reader connects to it, retrying every 2 s. The app sends "T<seconds>", which sets the
 * reader's clock; the reader names itself with "C<name>"; the app's "M<seconds> <hundredths>"
 * asks for the stored detections from that time on, which the reader sends again; then each tag
 * it is given goes out as "D<tag> <seconds> <hundredths>" (its clock, seconds since 1970).
 * "H" is the app's heartbeat, "Q" closes the link.
 *
 * Arguments: the app's port, then tags TAG[@TIME], more on standard input. Start:
 *   mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=standin.OrbiterStandIn -Dexec.arguments=5588,E20034120000000000001234
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrbiterStandIn extends StandIn {
    static final String NAME = "ORB01";

    private final int appPort;
    private final List<long[]> storedTimes = new ArrayList<>();
    private final List<String> storedTags = new ArrayList<>();
    private volatile Socket socket;
    private OutputStream out;
    private volatile boolean named;

    public OrbiterStandIn(int appPort, List<Passing> tags) {
        super(0, tags);
        this.appPort = appPort;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("arguments: APP_PORT [TAG[@TIME] ...]");
            System.exit(2);
        }
        List<Passing> tags = new ArrayList<>();
        for (int i = 1; i < args.length; i++)
            tags.add(Passing.parse(args[i]));
        OrbiterStandIn standIn = new OrbiterStandIn(Integer.parseInt(args[0]), tags);
        standIn.start();
        standIn.log("connecting to 127.0.0.1:" + args[0] + ", " + tags.size() + " tag(s) given; more on standard input");
        readPassings(standIn);
    }

    /** Connects to the app (again after each loss) instead of listening. */
    @Override
    public int start() {
        Thread thread = new Thread(() -> {
            while (!closed) {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), appPort)) {
                    socket = s;
                    log("connected to the app");
                    serve(s);
                } catch (IOException e) {
                    if (!closed)
                        log("no link: " + e.getMessage());
                }
                socket = null;
                if (!closed)
                    sleep(2000);
            }
        }, "Orbiter");
        thread.setDaemon(true);
        thread.start();
        return appPort;
    }

    @Override
    public void close() {
        super.close();
        try {
            Socket s = socket;
            if (s != null)
                s.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        out = socket.getOutputStream();
        named = false;
        sendPassings(socket, "Orbiter tags", () -> named, p -> {
            synchronized (this) {
                long time = deviceTime(p.time());
                storedTags.add(p.tag);
                storedTimes.add(new long[] {time});
                detection(p.tag, time);
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            log("<" + line);
            switch (line.charAt(0)) {
                case 'T':
                    setDeviceClock(Long.parseLong(line.substring(1).trim()) * 1000);
                    send("C" + NAME);
                    break;
                case 'M': {
                    String[] f = line.substring(1).trim().split(" ");
                    long from = Long.parseLong(f[0]) * 1000 + (f.length > 1 ? Long.parseLong(f[1]) * 10 : 0);
                    synchronized (this) {
                        for (int i = 0; i < storedTags.size(); i++)
                            if (storedTimes.get(i)[0] > from)
                                detection(storedTags.get(i), storedTimes.get(i)[0]);
                    }
                    named = true;
                    break;
                }
                case 'Q':
                    socket.close();
                    return;
                default:
                    // 'H': heartbeat
                    break;
            }
        }
    }

    private void detection(String tag, long time) throws IOException {
        send(String.format(Locale.US, "D%s %d %d", tag, time / 1000, time % 1000 / 10));
    }

    private void send(String line) throws IOException {
        sendLine(out, line, "\r\n");
    }
}
