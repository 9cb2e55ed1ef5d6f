/*
 * Stand-in for a FinishLynx host listening for the app's Lynx link (LynxConnector). The app only
 * writes: each packet is a status byte (1: time sync, 2: no sync) then text ending in CR, either
 * "T,<time>" / "Z,<time>" (internal / external time sync) or "S,<time>,<transponder>" (a split
 * time). This listener decodes each packet and prints it.
 *
 * Start (the port is the one set in the app's Lynx settings):
 *   mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=standin.LynxListenerStandIn -Dexec.arguments=5400
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Reads each connection byte by byte, taking a packet's first byte as its status and the rest up
 * to CR as its text, so a packet cut off when the connection closes is never printed.
 */
public class LynxListenerStandIn extends StandIn {
    public LynxListenerStandIn(int port, List<Passing> unused) {
        super(port, unused);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("arguments: PORT");
            System.exit(2);
        }
        LynxListenerStandIn standIn = new LynxListenerStandIn(Integer.parseInt(args[0]), Collections.emptyList());
        standIn.log("listening on 127.0.0.1:" + standIn.start());
        while (!standIn.closed)
            sleep(1000);
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        int status = -1;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (status < 0) {
                status = b;
            } else if (b == '\r') {
                decode(status, text.toString(StandardCharsets.UTF_8.name()));
                status = -1;
                text.reset();
            } else {
                text.write(b);
            }
        }
    }

    private void decode(int status, String text) {
        String[] f = text.split(",");
        String line;
        switch (f[0]) {
            case "T":
                line = "internal time sync " + (f.length > 1 ? f[1] : "");
                break;
            case "Z":
                line = "external time sync " + (f.length > 1 ? f[1] : "");
                break;
            case "S":
                line = "split " + (f.length > 1 ? f[1] : "") + " transponder " + (f.length > 2 ? f[2] : "");
                break;
            default:
                line = "unknown packet " + text;
        }
        line += status == 1 ? " (synced)" : status == 2 ? " (not synced)" : " (status " + status + ")";
        log(line);
    }
}
