/*
 * Stand-in for a Wi-Fi photocell timer (a TCP server at the host:port set in the app's
 * PhotoCellTimer), sending in the ALGE-Timing line format the app parses for the "Alge Timing"
 * type: " NNNN Cx HH:mm:ss.SSS 00" + CR, where NNNN counts impulses and Cx is the channel (C0
 * start, C1 finish, ...). Each impulse it is given goes out as one line, with its time of day.
 *
 * Impulses: CHANNEL[@TIME] (e.g. C1, C0@12:34:56.789), more on standard input. Start:
 *   mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=standin.PhotoCellStandIn -Dexec.arguments=7000,C0,C1
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhotoCellStandIn extends StandIn {
    private int impulse;

    public PhotoCellStandIn(int port, List<Passing> impulses) {
        super(port, impulses);
    }

    public static void main(String[] args) throws IOException {
        runMain(args, PhotoCellStandIn::new);
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        SimpleDateFormat timeOfDay = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        // the app never writes; the end of its stream means it closed the link
        Thread watch = new Thread(() -> {
            try {
                while (in.read() >= 0) {
                }
                socket.close();
            } catch (IOException ignored) {
            }
        }, "photocell link");
        watch.setDaemon(true);
        watch.start();
        while (!socket.isClosed()) {
            Passing p = pending.poll();
            if (p == null) {
                sleep(50);
                continue;
            }
            impulse = impulse % 9999 + 1;
            String line = String.format(Locale.US, " %04d %s %s 00", impulse, p.tag,
                    timeOfDay.format(new Date(deviceTime(p.time()))));
            log(">" + line);
            out.write((line + "\r").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }
}
