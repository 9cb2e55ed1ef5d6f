/*
 * Shared base of the device stand-ins in this package (not a stand-in by itself): a TCP server on
 * 127.0.0.1 that serves one connection at a time, the passings to send (from the command line,
 * then one per line of standard input), and a device clock the app may set.
 *
 * A passing is written TAG[@TIME[@MORE...]]. TIME is milliseconds since 1970 or a time of day
 * HH:mm:ss[.SSS] (today, local time); without it the passing happens when the device sends it.
 * What MORE means is up to each stand-in (e.g. antenna and signal strength for a reader).
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

public abstract class StandIn implements Closeable {

    public static final class Passing {
        public final String tag;
        public final String[] more;
        private long time;

        public Passing(String tag, long time, String... more) {
            this.tag = tag;
            this.time = time;
            this.more = more;
        }

        /** The time of the passing, ms since 1970; a passing given without one happens now. */
        public synchronized long time() {
            if (time < 0)
                time = System.currentTimeMillis();
            return time;
        }

        public String more(int index, String otherwise) {
            return index < more.length && !more[index].isEmpty() ? more[index] : otherwise;
        }

        public static Passing parse(String text) {
            String[] parts = text.trim().split("@");
            long time = -1;
            if (parts.length > 1 && !parts[1].isEmpty()) {
                if (parts[1].matches("\\d+"))
                    time = Long.parseLong(parts[1]);
                else
                    time = LocalDate.now().atTime(LocalTime.parse(parts[1]))
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
            String[] more = parts.length > 2 ? Arrays.copyOfRange(parts, 2, parts.length) : new String[0];
            return new Passing(parts[0], time, more);
        }

        @Override
        public String toString() {
            return tag + "@" + time;
        }
    }

    /** Passings not yet sent, in the order given. */
    protected final BlockingQueue<Passing> pending = new LinkedBlockingQueue<>();
    private final int port;
    private ServerSocket server;
    private volatile Socket client;
    protected volatile boolean closed;
    private volatile long clockOffset;

    protected StandIn(int port, List<Passing> passings) {
        this.port = port;
        pending.addAll(passings);
    }

    /** Serves one accepted connection; returns when it ends. */
    protected abstract void serve(Socket socket) throws IOException;

    /** Listens on 127.0.0.1 (port 0: any free port) and returns the port. */
    public int start() throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!closed) {
                try (Socket socket = server.accept()) {
                    client = socket;
                    log("connection from " + socket.getRemoteSocketAddress());
                    socket.setTcpNoDelay(true);
                    serve(socket);
                } catch (IOException e) {
                    if (!closed)
                        log("connection ended: " + e.getMessage());
                }
                client = null;
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** What a stand-in sends the app for one passing. */
    protected interface PassingSender {
        void send(Passing passing) throws IOException;
    }

    /**
     * Starts the thread that sends the passings over this connection: every 50 ms, while ready
     * says that the app takes them, each waiting passing goes to sender.
     */
    protected void sendPassings(Socket socket, String name, BooleanSupplier ready, PassingSender sender) {
        Thread thread = new Thread(() -> {
            try {
                while (!socket.isClosed()) {
                    sleep(50);
                    Passing p;
                    while (ready.getAsBoolean() && (p = pending.poll()) != null)
                        sender.send(p);
                }
            } catch (IOException ignored) {
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Writes one text line and its end to the app, and logs it. */
    protected synchronized void sendLine(OutputStream out, String line, String end) throws IOException {
        log(">" + line);
        out.write((line + end).getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public void add(Passing passing) {
        pending.add(passing);
    }

    @Override
    public void close() {
        closed = true;
        try {
            if (server != null)
                server.close();
            Socket socket = client;
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The device clock: real time moved by whatever the app set it to. */
    protected long deviceTime(long realTime) {
        return realTime + clockOffset;
    }

    protected void setDeviceClock(long deviceNow) {
        clockOffset = deviceNow - System.currentTimeMillis();
        log("clock set, offset " + clockOffset + " ms");
    }

    protected void log(String text) {
        System.out.println("[" + getClass().getSimpleName() + "] " + text);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * main() of a listening stand-in: args[0] is the port, the other args are passings; then each
     * line of standard input is one more passing. Runs until killed.
     */
    protected static void runMain(String[] args, BiFunction<Integer, List<Passing>, StandIn> create)
            throws IOException {
        if (args.length < 1) {
            System.err.println("arguments: PORT [TAG[@TIME[@...]] ...]");
            System.exit(2);
        }
        List<Passing> passings = new ArrayList<>();
        for (int i = 1; i < args.length; i++)
            passings.add(Passing.parse(args[i]));
        StandIn standIn = create.apply(Integer.parseInt(args[0]), passings);
        int port = standIn.start();
        standIn.log("listening on 127.0.0.1:" + port + ", " + passings.size() + " passing(s) given; more on standard input");
        readPassings(standIn);
    }

    /** Adds one passing per line of standard input, then waits until the process is killed. */
    protected static void readPassings(StandIn standIn) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty())
                standIn.add(Passing.parse(line));
        }
        while (!standIn.closed)
            sleep(1000);
    }
}
