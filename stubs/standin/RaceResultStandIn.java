/*
 * Stand-in for a RaceResult decoder on TCP (default port 3601; lines end in CR LF), the device
 * behind the app's RaceResult chip timing (RaceResultReader). It speaks protocol 1.0 up to 1.5:
 * GETPROTOCOL, SETPROTOCOL, STOPOPERATION, SETTIME (sets its clock and answers with it),
 * SETPUSHPASSINGS (push on/off; a 1 in the second field also pushes the stored passings again),
 * STARTOPERATION and PING. While operating with push on it stores each tag it is given as a
 * numbered passing and pushes "#P;NUMBER;TAG;DATE;TIME".
 *
 * Tags: TAG[@TIME], more on standard input. Start:
 *   mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=standin.RaceResultStandIn -Dexec.arguments=3601,E20034120000000000001234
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RaceResultStandIn extends StandIn {
    private final SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss.SSS", Locale.US);
    private final List<String> stored = new ArrayList<>();
    private double protocol = 1.0;
    private volatile boolean operating;
    private volatile boolean push;
    private OutputStream out;

    public RaceResultStandIn(int port, List<Passing> tags) {
        super(port, tags);
    }

    public static void main(String[] args) throws IOException {
        runMain(args, RaceResultStandIn::new);
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        out = socket.getOutputStream();
        push = false;
        sendPassings(socket, "RaceResult passings", () -> operating && push, p -> {
            synchronized (this) {
                String passing = "#P;" + (stored.size() + 1) + ";" + p.tag + ";"
                        + dateTime.format(new Date(deviceTime(p.time())));
                stored.add(passing);
                send(passing);
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty())
                handle(line);
        }
        push = false;
    }

    private synchronized void handle(String line) throws IOException {
        log("<" + line);
        String[] f = line.split(";");
        switch (f[0]) {
            case "GETPROTOCOL":
                // current, lowest, highest
                send(String.format(Locale.US, "GETPROTOCOL;%.1f;1.0;1.5", protocol));
                break;
            case "SETPROTOCOL": {
                double wanted = f.length > 1 ? Double.parseDouble(f[1].replace(',', '.')) : 0;
                if (wanted >= 1.0 && wanted <= 1.5)
                    protocol = wanted;
                send(String.format(Locale.US, "SETPROTOCOL;%.1f", protocol));
                break;
            }
            case "STOPOPERATION":
                operating = false;
                send("STOPOPERATION;OK");
                break;
            case "SETTIME":
                try {
                    setDeviceClock(dateTime.parse(f[1] + ";" + f[2]).getTime());
                } catch (ParseException | ArrayIndexOutOfBoundsException e) {
                    send("SETTIME;ERROR");
                    break;
                }
                send("SETTIME;" + dateTime.format(new Date(deviceTime(System.currentTimeMillis()))));
                break;
            case "SETPUSHPASSINGS":
                push = f.length > 1 && f[1].equals("1");
                send("SETPUSHPASSINGS;" + (push ? "1" : "0") + ";" + (f.length > 2 ? f[2] : "0"));
                if (push && f.length > 2 && f[2].equals("1"))
                    for (String passing : stored)
                        send(passing);
                break;
            case "STARTOPERATION":
                operating = true;
                send("STARTOPERATION;OK");
                break;
            case "PING":
                send("PING;PONG");
                break;
            default:
                send(f[0] + ";ERROR");
        }
    }

    private void send(String line) throws IOException {
        sendLine(out, line, "\r\n");
    }
}
