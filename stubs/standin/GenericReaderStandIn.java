/*
 * Stand-in for a reader speaking the generic line protocol of the app's GenericReader (WTP, TCP
 * default port 5000; lines end in CR LF). It answers the app's "TIME;1.0;<time>" with its own
 * clock ("TIME;1.0;yyyy-MM-dd HH:mm:ss.SSS;"), "HELLO" with "HELLO", "STOP" with "STOP" (and then
 * sends no more tags), and after TIME sends "#SERIAL;SEQUENCE;ANTENNA;TAG;TIME;" for each tag it
 * is given.
 *
 * Tags: TAG[@TIME[@ANTENNA]], more on standard input. Start:
 *   mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=standin.GenericReaderStandIn -Dexec.arguments=5000,E20034120000000000001234
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GenericReaderStandIn extends StandIn {
    static final String SERIAL = "00012345";

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private OutputStream out;
    private volatile boolean sending;
    private int sequence;

    public GenericReaderStandIn(int port, List<Passing> tags) {
        super(port, tags);
    }

    public static void main(String[] args) throws IOException {
        runMain(args, GenericReaderStandIn::new);
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        out = socket.getOutputStream();
        sending = false;
        sendPassings(socket, "WTP tags", () -> sending, p -> {
            sequence++;
            send(String.format(Locale.US, "#%s;%08d;%s;%s;%s;", SERIAL, sequence, p.more(0, "1"), p.tag,
                    format(deviceTime(p.time()))));
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            log("<" + line);
            if (line.startsWith("TIME")) {
                send("TIME;1.0;" + format(deviceTime(System.currentTimeMillis())) + ";");
                sending = true;
            } else if (line.startsWith("HELLO")) {
                send("HELLO");
            } else if (line.startsWith("STOP")) {
                sending = false;
                send("STOP");
            } else {
                send("ERROR;unknown command");
            }
        }
        sending = false;
    }

    private synchronized String format(long time) {
        return timeFormat.format(new Date(time));
    }

    private void send(String line) throws IOException {
        sendLine(out, line, "\r\n");
    }
}
