/*
 * Stand-in for a Feibot RFID timing reader on TCP (default port 3333), the device behind the
 * app's Feibot chip timing (feibotlib). Messages are ID@command@sequence@payload and
 * end in ';' (no line break). It sends @machineTime (its clock, HH:mm:ss.SSS) every second and
 * its battery in @machineState, sets its clock from the app's @setDate / @setTime, and once its
 * clock is set sends an @epc message (yyyy-MM-dd_HH:mm:ss.SSS,TAG) for each tag it is given.
 *
 * Tags: TAG[@TIME], more on standard input. Start:
 *   mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=standin.FeibotReaderStandIn -Dexec.arguments=3333,E20034120000000000001234
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeibotReaderStandIn extends StandIn {
    static final String ID = "FB01";
    static final int BATTERY = 87;

    private OutputStream out;
    private int sequence;
    private volatile boolean clockSet;

    public FeibotReaderStandIn(int port, List<Passing> tags) {
        super(port, tags);
    }

    public static void main(String[] args) throws IOException {
        runMain(args, FeibotReaderStandIn::new);
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        out = socket.getOutputStream();
        clockSet = false;
        Thread sender = new Thread(() -> sendMessages(socket), "Feibot messages");
        sender.setDaemon(true);
        sender.start();
        InputStream in = socket.getInputStream();
        StringBuilder message = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c != ';') {
                message.append((char) c);
                continue;
            }
            handle(message.toString().trim());
            message.setLength(0);
        }
    }

    private void handle(String message) {
        log("<" + message);
        String[] fields = message.split("@");
        if (fields.length < 4)
            return;
        long now = deviceTime(System.currentTimeMillis());
        LocalDateTime clock = LocalDateTime.ofInstant(new Date(now).toInstant(), ZoneId.systemDefault());
        String[] v = fields[3].split(",");
        switch (fields[1]) {
            case "setDate":
                // yyyy,MM,dd: the date changes, the time of day stays
                setDeviceClock(toMillis(LocalDate.of(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                        Integer.parseInt(v[2])).atTime(clock.toLocalTime())));
                break;
            case "setTime":
                // HH,mm,ss,milliseconds
                setDeviceClock(toMillis(clock.toLocalDate().atTime(LocalTime.of(Integer.parseInt(v[0]),
                        Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]) * 1000000))));
                clockSet = true;
                break;
            default:
                // loopEnable, loopDisable, setActivePower: nothing to simulate
                break;
        }
    }

    private void sendMessages(Socket socket) {
        SimpleDateFormat timeOfDay = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.US);
        long lastTime = 0;
        boolean ready = false;
        try {
            send("machineState", "battery=" + BATTERY);
            while (!socket.isClosed()) {
                sleep(50);
                long now = System.currentTimeMillis();
                if (now - lastTime >= 1000) {
                    lastTime = now;
                    // the first @machineTime after the clock is set tells the app it may take tags
                    boolean setBefore = clockSet;
                    send("machineTime", timeOfDay.format(new Date(deviceTime(now))));
                    ready = setBefore;
                }
                Passing p;
                while (ready && (p = pending.poll()) != null) {
                    send("epc", dateTime.format(new Date(deviceTime(p.time()))) + "," + p.tag);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private synchronized void send(String command, String payload) throws IOException {
        String message = String.format(Locale.US, "%s@%s@%04d@%s;", ID, command, sequence, payload);
        sequence = (sequence + 1) % 10000;
        if (!command.equals("machineTime"))
            log(">" + message);
        out.write(message.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static long toMillis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
