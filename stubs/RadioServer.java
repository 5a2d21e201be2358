/*
 * Stand-in for the internet radio stations (SHOUTcast v1 servers) that the app's radio screens play
 * and ask for their status. A single-file Java program, not part of the app's build. Run it from the
 * project root:
 *
 *     java stubs/RadioServer.java 8000
 *
 * Four stations listen on 127.0.0.1, one a port: the base port + 0, 1, 2 and 3. On each station port:
 *   GET /stream (also GET / and GET /;)  the endless live stream, audio/mpeg: the bytes of the
 *       placeholder sound stubs/radio/placeholder-tone.mp3 in a loop, paced at its bitrate, the same
 *       bytes to every listener at the same time
 *   GET /7.html  the SHOUTcast v1 status line
 *       CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *       from the station's own listeners and the sound it is playing
 * On the base port also:
 *   GET /stations.pls  a playlist naming the four streams
 *   GET /files/NAME    the file NAME of stubs/radio/ for download
 * An optional second argument names another folder for the sound and the files. A request may also
 * name the whole URL, as one sent through a proxy does.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RadioServer {
    static final int STATIONS = 4;
    static final int MAX_LISTENERS = 32;
    static final String SOUND = "placeholder-tone.mp3";

    static int basePort;
    static Path folder;
    static byte[] sound;
    static int bitrate;
    static String songTitle;

    public static void main(String[] args) throws IOException {
        basePort = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        folder = Paths.get(args.length > 1 ? args[1] : "stubs/radio");
        sound = Files.readAllBytes(folder.resolve(SOUND));
        bitrate = readBitrate(sound);
        songTitle = SOUND.substring(0, SOUND.lastIndexOf('.'));
        for (int i = 0; i < STATIONS; i++) {
            Station station = new Station(i + 1, basePort + i);
            Thread acceptor = new Thread(station::accept, "station " + station.number);
            acceptor.start();
        }
        System.out.println("Stand-in radio: " + STATIONS + " stations on 127.0.0.1:" + basePort + "-"
                + (basePort + STATIONS - 1) + ", playing " + songTitle + " at " + bitrate + " kbit/s");
    }

    /** The bitrate (kbit/s) in the header of the first MPEG audio layer III frame, after any ID3v2 tag. */
    static int readBitrate(byte[] mp3) {
        int i = 0;
        if (mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
            i = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
        }
        for (; i + 2 < mp3.length; i++) {
            if ((mp3[i] & 0xff) == 0xff && (mp3[i + 1] & 0xe6) == 0xe2) {
                int version = (mp3[i + 1] >> 3) & 3;
                int index = (mp3[i + 2] >> 4) & 0xf;
                int[] table = version == 3
                        ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                        : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
                if (version != 1 && index > 0 && index < 15) {
                    return table[index];
                }
            }
        }
        throw new IllegalArgumentException("no MPEG audio layer III frame in " + SOUND);
    }

    static class Station {
        final int number;
        final int port;
        final String name;
        final long startMillis = System.currentTimeMillis();
        final List<Socket> listeners = new ArrayList<>();
        int peakListeners;

        Station(int number, int port) {
            this.number = number;
            this.port = port;
            this.name = "Stand-in Radio " + number;
        }

        void accept() {
            try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> handle(socket), name + " client").start();
                }
            } catch (IOException e) {
                System.err.println(name + ": " + e);
            }
        }

        /** How many bytes of the looped sound have gone on air since the station started. */
        long onAir() {
            return (System.currentTimeMillis() - startMillis) * bitrate / 8;
        }

        void handle(Socket socket) {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                String request = in.readLine();
                // Request headers are read only to be skipped, so Icy-MetaData: 1 has no effect
                // here. On that header, a SHOUTcast v1 server adds icy-metaint and inserts the
                // song title into the stream at that byte interval.
                for (String header = request; header != null && !header.isEmpty(); ) {
                    header = in.readLine();
                }
                String[] parts = request == null ? new String[0] : request.split(" ");
                OutputStream out = s.getOutputStream();
                if (parts.length < 2 || !parts[0].equals("GET")) {
                    respond(out, "400 Bad Request", "text/plain", "Only GET is served\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String path = parts[1];
                // A request sent through a proxy names the whole URL (absolute form).
                if (path.startsWith("http://")) {
                    path = path.substring(path.indexOf('/', 7));
                }
                int query = path.indexOf('?');
                if (query >= 0) {
                    path = path.substring(0, query);
                }
                if (path.equals("/stream") || path.equals("/") || path.equals("/;")) {
                    stream(s, out);
                } else if (path.equals("/7.html")) {
                    respond(out, "200 OK", "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
                } else if (port == basePort && path.equals("/stations.pls")) {
                    respond(out, "200 OK", "audio/x-scpls", playlist().getBytes(StandardCharsets.UTF_8));
                } else if (port == basePort && path.startsWith("/files/")) {
                    String file = URLDecoder.decode(path.substring(7), "UTF-8");
                    Path target = folder.resolve(file);
                    if (file.isEmpty() || file.contains("/") || file.contains("\\") || file.startsWith(".")
                            || !Files.isRegularFile(target)) {
                        respond(out, "404 Not Found", "text/plain", ("No file " + file + "\n").getBytes(StandardCharsets.UTF_8));
                    } else {
                        respond(out, "200 OK", file.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream",
                                Files.readAllBytes(target));
                    }
                } else {
                    respond(out, "404 Not Found", "text/plain", ("Nothing at " + path + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // The client went away.
            }
        }

        void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
            String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        }

        /** Sends what goes on air from now on until the listener hangs up. */
        void stream(Socket socket, OutputStream out) throws IOException {
            synchronized (listeners) {
                if (listeners.size() >= MAX_LISTENERS) {
                    respond(out, "503 Service Unavailable", "text/plain", "Server full\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                listeners.add(socket);
                peakListeners = Math.max(peakListeners, listeners.size());
            }
            try {
                // This reply starts with an HTTP/1.0 status line, where a SHOUTcast v1 server
                // sends ICY 200 OK.
                String head = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + name + "\r\nicy-br: " + bitrate
                        + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                long sent = onAir();
                while (true) {
                    long now = onAir();
                    while (sent < now) {
                        int offset = (int) (sent % sound.length);
                        int count = (int) Math.min(now - sent, sound.length - offset);
                        out.write(sound, offset, count);
                        sent += count;
                    }
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                synchronized (listeners) {
                    listeners.remove(socket);
                }
            }
        }

        String statusPage() {
            int current;
            int unique;
            int peak;
            synchronized (listeners) {
                current = listeners.size();
                Set<InetAddress> addresses = new HashSet<>();
                for (Socket listener : listeners) {
                    addresses.add(listener.getInetAddress());
                }
                unique = addresses.size();
                peak = peakListeners;
            }
            // STREAMSTATUS is always 1 here, while a SHOUTcast v1 server gives 0 when no source
            // feeds it. SONGTITLE is always the sound file's name without its extension.
            return "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + current + ",1," + peak + ","
                    + MAX_LISTENERS + "," + unique + "," + bitrate + "," + songTitle + "</body></html>";
        }

        static String playlist() {
            StringBuilder pls = new StringBuilder("[playlist]\r\nNumberOfEntries=" + STATIONS + "\r\n");
            for (int i = 1; i <= STATIONS; i++) {
                pls.append("File").append(i).append("=http://127.0.0.1:").append(basePort + i - 1).append("/stream\r\n")
                        .append("Title").append(i).append("=Stand-in Radio ").append(i).append("\r\n")
                        .append("Length").append(i).append("=-1\r\n");
            }
            return pls.append("Version=2\r\n").toString();
        }
    }
}
