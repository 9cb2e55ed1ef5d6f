/*
 * Stand-in for an Ultra RFID timing reader on TCP (default port 23; lines end in CR), the device
 * behind the app's Ultra chip timing (UltraReader). It greets with "Connected", sets its clock
 * from "t HH:mm:ss dd-MM-yyyy" and answers with its clock in the same form, starts reading on
 * "R" and stops on "S", answers "?" with its status, and while reading sends
 * "0,TAG,SECONDS,MS,ANTENNA,RSSI" (seconds since 1 Jan 1980, local time) for each tag it is given.
 *
 * Tags: TAG[@TIME[@ANTENNA[@RSSI]]], more on standard input. Start (port 23 needs root; any port
 * does when the app's reader address names it):
 *   mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=standin.UltraReaderStandIn -Dexec.arguments=2300,E20034120000000000001234
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UltraReaderStandIn extends StandIn {
    private static final long EPOCH_1980 =
            LocalDate.of(1980, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

    private final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.US);
    private OutputStream out;
    private volatile boolean reading;

    public UltraReaderStandIn(int port, List<Passing> tags) {
        super(port, tags);
    }

    public static void main(String[] args) throws IOException {
        runMain(args, UltraReaderStandIn::new);
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        out = socket.getOutputStream();
        reading = false;
        sendPassings(socket, "Ultra tags", () -> reading, p -> {
            long sinceEpoch = deviceTime(p.time()) - EPOCH_1980;
            send(String.format(Locale.US, "0,%s,%d,%d,%s,%s", p.tag, sinceEpoch / 1000, sinceEpoch % 1000,
                    p.more(0, "1"), p.more(1, "-55")));
        });
        send("Connected," + clockFormat.format(new Date(deviceTime(System.currentTimeMillis()))));
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            log("<" + line);
            if (line.startsWith("t ")) {
                try {
                    setDeviceClock(clockFormat.parse(line.substring(2)).getTime());
                } catch (ParseException e) {
                    log("bad time " + line);
                }
                send(clockFormat.format(new Date(deviceTime(System.currentTimeMillis()))));
            } else if (line.equals("R")) {
                reading = true;
            } else if (line.equals("S")) {
                reading = false;
            } else if (line.equals("?")) {
                send("S=" + (reading ? "1" : "0"));
            }
            // "7000" and other settings commands need no answer here
        }
        reading = false;
    }

    private void send(String line) throws IOException {
        sendLine(out, line, "\r");
    }
}
