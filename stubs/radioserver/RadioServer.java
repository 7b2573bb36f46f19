// Stand-in for the radio's servers, which can't be had here: one small HTTP server that answers for
// radio-server.example (app version, playlist, art, recordings), radio-history.example (history)
// and radio.example (current recording, live streams with ICY titles). The app reaches it unchanged
// through the JVM's http proxy (http.proxyHost=127.0.0.1, http.proxyPort=its port). Its data
// folder, stubs/data, holds the playlist, the art and one title schedule per channel, which the
// history, the current_url answer and the streams' ICY titles all follow. It speaks plain HTTP on
// a socket, since a stream's "icy-metaint" header must keep its lower case.
package radioserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class RadioServer {

    /** Bytes of audio between two ICY metadata blocks. */
    static final int METAINT = 8000;
    /** 128 kbit/s, 44.1 kHz MPEG-1 Layer III: one frame is 417 bytes and 1152 samples. */
    static final int FRAME_BYTES = 417;
    static final int BYTES_PER_SECOND = 16000;
    /** Length of a recording under /files/, in frames (about 30 s). */
    static final int FILE_FRAMES = 1150;

    final File data;
    final ServerSocket server;
    /** When the channels' schedules began, in seconds since 1970; they repeat from then on. */
    public long epoch = System.currentTimeMillis() / 1000;
    /** The address of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** One scheduled item of a channel: title, length in seconds and link to its recording. */
    static final class Item {
        String title;
        int seconds;
        String url;
        long start;
    }

    private RadioServer(File data, int port) throws IOException {
        this.data = data;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> handle(socket), "radio-server");
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "radio-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server on the port (0 for any free one) and points this JVM's http proxy at it. */
    public static RadioServer start(File data, int port) throws IOException {
        RadioServer radio = new RadioServer(data, port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(radio.port()));
        return radio;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Answers one request, read as its proxy sends it: "GET http://host/path?query HTTP/1.1". */
    private void handle(Socket socket) {
        try (Socket connection = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            if (request == null)
                return;
            URI uri = URI.create(request.split(" ")[1]);
            // Every request is recorded here, 404s included, and the tests read this list to check
            // what the app fetched.
            requests.add(uri.toString());
            boolean icy = false;
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
                icy |= header.equalsIgnoreCase("Icy-MetaData: 1");
            String path = uri.getPath();
            String query = String.valueOf(uri.getQuery());
            OutputStream out = connection.getOutputStream();
            // Requests are told apart only by path and query text, whatever host the proxy line
            // names and whatever the method. So one socket answers for all three hosts, which the
            // real radio serves from separate servers.
            if (path.equals("/index.php") && query.contains("route=common/api/getversion")) {
                send(out, "application/json", Files.readAllBytes(new File(data, "getversion.json").toPath()));
            } else if (path.equals("/index.php") && query.contains("route=common/history")) {
                String channel = parameter(query, "track_id");
                if (query.contains("current_url=1"))
                    send(out, "application/json", currentUrl(channel).getBytes(StandardCharsets.UTF_8));
                else
                    send(out, "text/xml; charset=utf-8", history(channel).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/radiolist.xml")) {
                send(out, "text/xml; charset=utf-8", Files.readAllBytes(new File(data, "radiolist.xml").toPath()));
            } else if (path.startsWith("/art/") && new File(data, path).isFile()) {
                send(out, "image/png", Files.readAllBytes(new File(data, path).toPath()));
            } else if (path.startsWith("/files/") && path.endsWith(".mp3")) {
                // Every name ending in .mp3 gets the same 1150 silent frames: 479550 bytes, about
                // 30 s. So here no recording is ever missing, and none differs in length or sound
                // from the others, unlike the radio's own recordings.
                byte[] file = new byte[FILE_FRAMES * FRAME_BYTES];
                for (int i = 0; i < FILE_FRAMES; i++)
                    System.arraycopy(frame(), 0, file, i * FRAME_BYTES, FRAME_BYTES);
                send(out, "audio/mpeg", file);
            } else if (path.startsWith("/stream/") && !schedule(path.substring(8)).isEmpty()) {
                stream(out, path.substring(8), icy);
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void send(OutputStream out, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        return "";
    }

    /** The channel's items in order, each with the start time of its current round. */
    List<Item> schedule(String channel) throws IOException {
        List<Item> items = new ArrayList<>();
        int cycle = 0;
        for (String line : Files.readAllLines(new File(data, "schedule.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] field = line.split("\\|");
            if (line.startsWith("#") || field.length < 4 || !field[0].equals(channel))
                continue;
            Item item = new Item();
            item.title = field[1];
            item.seconds = Integer.parseInt(field[2]);
            item.url = field[3];
            item.start = cycle;
            cycle += item.seconds;
            items.add(item);
        }
        long now = System.currentTimeMillis() / 1000;
        for (Item item : items)
            item.start += now - (now - epoch) % Math.max(cycle, 1);
        return items;
    }

    /** Index of the item playing now. */
    static int now(List<Item> items) {
        long now = System.currentTimeMillis() / 1000;
        for (int i = items.size() - 1; i > 0; i--)
            if (items.get(i).start <= now)
                return i;
        return 0;
    }

    /** The item before the current one, the current one and the one after it, in time order. */
    String history(String channel) throws IOException {
        List<Item> items = schedule(channel);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<history>\n");
        if (!items.isEmpty()) {
            int now = now(items);
            Item last = items.get(items.size() - 1);
            long cycle = last.start + last.seconds - items.get(0).start;
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            for (int step = -1; step <= 1; step++) {
                int i = now + step;
                long shift = i < 0 ? -cycle : i >= items.size() ? cycle : 0;
                Item item = items.get(Math.floorMod(i, items.size()));
                xml.append("<track name=\"").append(item.title).append("\" url=\"").append(item.url)
                        .append("\" starttime=\"").append(format.format(new Date((item.start + shift) * 1000)))
                        .append("\" style=\"").append(step < 0 ? "prev" : step == 0 ? "now" : "next").append("\"/>\n");
            }
        }
        return xml.append("</history>\n").toString();
    }

    String currentUrl(String channel) throws IOException {
        List<Item> items = schedule(channel);
        return "{\"url\": \"" + (items.isEmpty() ? "" : items.get(now(items)).url) + "\"}";
    }

    /** A silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, joint stereo. */
    static byte[] frame() {
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        return frame;
    }

    /**
     * An endless live stream at its real rate after a short burst. Asked with Icy-MetaData: 1, it
     * puts a metadata block after every METAINT bytes: StreamTitle when the scheduled title has
     * changed since the last block, an empty block otherwise.
     */
    private void stream(OutputStream out, String channel, boolean icy) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "")
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        byte[] frame = frame();
        String sent = null;
        int position = 0;
        int untilMeta = METAINT;
        long written = 0;
        try {
            while (true) {
                int n = Math.min(frame.length - position, icy ? untilMeta : frame.length);
                out.write(frame, position, n);
                position = (position + n) % frame.length;
                untilMeta -= n;
                written += n;
                if (icy && untilMeta == 0) {
                    List<Item> items = schedule(channel);
                    String title = items.get(now(items)).title;
                    out.write(metadata(title.equals(sent) ? null : title));
                    sent = title;
                    untilMeta = METAINT;
                }
                if (written > 2 * BYTES_PER_SECOND && position == 0) {
                    out.flush();
                    Thread.sleep(FRAME_BYTES * 1000L / BYTES_PER_SECOND);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** An ICY metadata block: its length in 16-byte units, then the padded text. */
    static byte[] metadata(String title) {
        byte[] text = title == null ? new byte[0] : ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
