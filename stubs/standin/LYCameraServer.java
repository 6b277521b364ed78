// Stand-in for an LY Wi-Fi action camera: HTTP commands with XML replies on port 80 (media under
// /DCIM served too), notifications on its event socket, port 3333. Plain Java; keeps real state.
package standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import static standin.StandIns.*;

/**
 * Simulates the camera over HTTP on port 80. A GET on "/" passes its cmd, par and str query values
 * to command, which changes the shared state under the object lock. It returns an XML Function
 * reply whose Status is 0, -1 for a refused action or -256 for an unknown command. Any other path
 * under /DCIM/ returns that file, or a 160x120 JPEG thumbnail when cmd=4001. Event-port
 * connections are only kept in a list, and send queues XML notifications to them on the single
 * notifier thread: 3020 with status 8 or 9 when recording starts or stops, and 8008 with the
 * elapsed seconds once a second while recording. reset restores factory state and makes new media;
 * powerOff closes the event clients and makes accept close new connections.
 */
public class LYCameraServer implements Closeable {
    public static final String FIRMWARE = "YKJ-LY Ver:1.2.0";
    public static final int PHOTO = 0, MOVIE = 1;
    /** Option names of the list settings, by command; a setting's value is an index. */
    static final Map<Integer, String[]> OPTIONS = new LinkedHashMap<>();
    static final String[][] MOVIE_SIZES = {{"4K", "30"}, {"2.7K", "30"}, {"1080P", "60"}, {"1080P", "30"}, {"720P", "120"}};
    static final int[][] DEFAULTS = {{1002, 0}, {2002, 3}, {2003, 0}, {2007, 1}, {2008, 0}, {3009, 0}};

    static {
        System.setProperty("java.awt.headless", "true");
        OPTIONS.put(1002, new String[]{"12M", "8M", "5M", "3M"});
        OPTIONS.put(2003, new String[]{"OFF", "3MIN", "5MIN", "10MIN"});
        OPTIONS.put(2007, new String[]{"OFF", "ON"});
        OPTIONS.put(2008, new String[]{"OFF", "ON"});
        OPTIONS.put(3009, new String[]{"NTSC", "PAL"});
    }

    public volatile int mode, battery;
    public volatile long freeBytes;
    public volatile boolean powered, liveView;
    public volatile String ssid = "LYCAM", password = "12345678", date, time;
    public final Map<Integer, Integer> settings = new ConcurrentHashMap<>();
    /** The media folder; the camera's A:\DCIM\... is root/DCIM/... */
    public final File root;
    private volatile long recordStart = -1;
    private int counter;
    private final ServerSocket http = new ServerSocket(), events = new ServerSocket();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(daemons("LYCameraServer"));
    private final ScheduledExecutorService notifier = Executors.newSingleThreadScheduledExecutor(daemons("LYCameraServer"));

    /** Starts a camera answering on host:80 and host:3333. */
    public static LYCameraServer start(String host) throws IOException {
        return new LYCameraServer(host);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "127.0.1.254");
        Thread.currentThread().join();
    }

    private LYCameraServer(String host) throws IOException {
        root = Files.createTempDirectory("lycam").toFile();
        reset();
        for (ServerSocket s : new ServerSocket[]{http, events}) s.setReuseAddress(true);
        http.bind(new InetSocketAddress(host, 80));
        events.bind(new InetSocketAddress(host, 3333));
        workers.execute(() -> accept(http));
        workers.execute(() -> accept(events));
        notifier.scheduleAtFixedRate(() -> {
            if (isRecording()) send(8008, recordSeconds());
        }, 1, 1, TimeUnit.SECONDS);
    }

    /** Power-cycles to factory state: movie mode, not recording, default settings, fresh media. */
    public synchronized void reset() {
        powerOff();
        powered = true;
        mode = MOVIE;
        battery = 3;
        liveView = true;
        freeBytes = 2L << 30;
        for (int[] d : DEFAULTS) settings.put(d[0], d[1]);
        deleteMedia();
        for (int i = 0; i < 3; i++) photo();
        for (int i = 0; i < 2; i++) video(200_000);
    }

    /** Stops answering and drops the event socket, as a camera that is switched off. */
    public synchronized void powerOff() {
        powered = false;
        recordStart = -1;
        for (Socket c : clients) quietClose(c);
        clients.clear();
    }

    public boolean isRecording() {
        return recordStart >= 0;
    }

    public int recordSeconds() {
        return isRecording() ? (int) ((System.currentTimeMillis() - recordStart) / 1000) : 0;
    }

    public int eventClients() {
        return clients.size();
    }

    public List<File> media() {
        List<File> all = new ArrayList<>();
        for (String dir : new String[]{"PHOTO", "MOVIE"}) {
            File[] files = new File(root, "DCIM/" + dir).listFiles();
            if (files != null) all.addAll(Arrays.asList(files));
        }
        all.sort(Comparator.comparing(File::getName));
        return all;
    }

    @Override
    public void close() {
        powerOff();
        quietClose(http);
        quietClose(events);
        workers.shutdownNow();
        notifier.shutdownNow();
    }

    // ---- commands ----

    /** Runs one command as the HTTP server does (or the camera's own buttons); returns the reply. */
    public synchronized String command(int cmd, String par, String str) {
        int p = par == null ? -1 : parse(par);
        StringBuilder x = new StringBuilder();
        int status = 0;
        switch (cmd) {
            case 3012: x.append("<String>").append(FIRMWARE).append("</String>\n"); break;
            case 3024: value(x, 1); break;
            case 2016: value(x, recordSeconds()); break;
            case 3017: value(x, freeBytes); break;
            case 3019: value(x, battery); break;
            case 3014:
                for (Map.Entry<Integer, Integer> e : new TreeMap<>(settings).entrySet())
                    x.append("<Cmd>").append(e.getKey()).append("</Cmd>\n<Status>").append(e.getValue()).append("</Status>\n");
                break;
            case 3031:
                for (Map.Entry<Integer, String[]> e : OPTIONS.entrySet()) {
                    x.append("<Item>\n<Cmd>").append(e.getKey()).append("</Cmd>\n");
                    for (String id : e.getValue()) x.append("<Id>").append(id).append("</Id>\n");
                    x.append("</Item>\n");
                }
                break;
            case 3030:
                for (int i = 0; i < MOVIE_SIZES.length; i++) {
                    int fps = Integer.parseInt(MOVIE_SIZES[i][1]);
                    if (settings.get(3009) == 1) fps = fps * 5 / 6;
                    x.append("<Item>\n<Name>").append(MOVIE_SIZES[i][0]).append("</Name>\n<Size>").append(fps)
                            .append("fps</Size>\n<Index>").append(i).append("</Index>\n</Item>\n");
                }
                break;
            case 3001:
                if (isRecording() || p < 0 || p > 4) status = -1;
                else mode = p;
                break;
            case 2015: liveView = p == 1; break;
            case 1001:
                if (mode != PHOTO && mode != 4 || freeBytes < 100_000) status = -1;
                else x.append("<FPATH>").append(fpath(photo())).append("</FPATH>\n");
                break;
            case 2001:
                if (p == 1 && !isRecording() && (mode == MOVIE || mode == 3) && freeBytes >= 200_000) {
                    recordStart = System.currentTimeMillis();
                    send(3020, 8);
                } else if (p == 0 && isRecording()) {
                    video(Math.max(1, recordSeconds()) * 200_000);
                    recordStart = -1;
                    send(3020, 9);
                } else status = -1;
                break;
            case 3005: date = str; break;
            case 3006: time = str; break;
            case 3003: ssid = str; break;
            case 3004: password = str; break;
            case 3021: break;
            case 3010:
                if (isRecording()) status = -1;
                else { deleteMedia(); freeBytes = 2L << 30; }
                break;
            case 3011:
                for (int[] d : DEFAULTS) settings.put(d[0], d[1]);
                break;
            case 8006: workers.execute(() -> { sleep(100); powerOff(); }); break;
            case 3015:
                SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                for (File file : media())
                    x.append("<File>\n<NAME>").append(file.getName()).append("</NAME>\n<FPATH>").append(fpath(file))
                            .append("</FPATH>\n<SIZE>").append(file.length()).append("</SIZE>\n<TIME>")
                            .append(f.format(new Date(file.lastModified()))).append("</TIME>\n</File>\n");
                break;
            case 4003:
                File file = str == null ? null : new File(root, str.replace("A:", "").replace('\\', '/'));
                long size = file == null ? 0 : file.length();
                if (file != null && file.getPath().contains("DCIM") && file.delete()) freeBytes += size;
                else status = -1;
                break;
            default:
                int options = cmd == 2002 ? MOVIE_SIZES.length : OPTIONS.containsKey(cmd) ? OPTIONS.get(cmd).length : 0;
                if (options == 0) status = -256;
                else if (isRecording() || p < 0 || p >= options) status = -1;
                else settings.put(cmd, p);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status
                + "</Status>\n" + x + "</Function>\n";
    }

    private static void value(StringBuilder x, long v) {
        x.append("<Value>").append(v).append("</Value>\n");
    }

    private String fpath(File f) {
        return "A:" + f.getPath().substring(root.getPath().length()).replace('/', '\\');
    }

    /** Writes a notification to every event socket client, spaced so each read is one message. */
    private void send(int cmd, int status) {
        String msg = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>"
                + status + "</Status>\n</Function>\n";
        notifier.execute(() -> {
            for (Socket c : clients) {
                try {
                    c.getOutputStream().write(msg.getBytes(StandardCharsets.UTF_8));
                    c.getOutputStream().flush();
                } catch (IOException e) {
                    clients.remove(c);
                }
            }
            sleep(60);
        });
    }

    // ---- media ----

    /** A new file in DCIM/dir with its bytes, one minute newer than the one before. */
    private File save(String dir, String name, byte[] data) {
        File f = new File(root, "DCIM/" + dir + "/" + String.format(name, ++counter));
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        f.setLastModified(1_700_000_000_000L + counter * 60_000L);
        freeBytes -= data.length;
        return f;
    }

    private File photo() {
        return save("PHOTO", "IMG_%04d.JPG", jpeg(image(640, 480, counter)));
    }

    private void video(int bytes) {
        byte[] data = new byte[bytes];
        // A video here is seeded random bytes of the requested length, not a playable MP4 like a
        // real camera's recording.
        new Random(counter).nextBytes(data);
        save("MOVIE", "MOV_%04d.MP4", data);
    }

    private static byte[] thumbnail(File f) throws IOException {
        // A video's thumbnail is an image generated from its name's hash code, not a frame of the
        // video as a real camera would give.
        BufferedImage src = f.getName().endsWith(".JPG") ? ImageIO.read(f) : image(160, 120, f.getName().hashCode());
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, 160, 120, null);
        g.dispose();
        return jpeg(img);
    }

    private synchronized void deleteMedia() {
        for (File f : media()) f.delete();
    }

    // ---- sockets ----

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (!powered) quietClose(s);
                else if (server == events) clients.add(s);
                else workers.execute(() -> serve(s));
            } catch (IOException | RejectedExecutionException e) {
                // closed
            }
        }
    }

    /** One HTTP GET per connection: a command on "/", else a media file or its thumbnail. */
    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            int c;
            while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) head.append((char) c);
            String[] target = head.toString().split(" ")[1].split("\\?", 2);
            Map<String, String> q = new HashMap<>();
            if (target.length > 1)
                for (String kv : target[1].split("&")) {
                    String[] p = kv.split("=", 2);
                    q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
                }
            String path = URLDecoder.decode(target[0], "UTF-8");
            File file = new File(root, path);
            byte[] body;
            String type = "text/xml";
            if (path.equals("/") && q.containsKey("cmd")) {
                body = command(parse(q.get("cmd")), q.get("par"), q.get("str")).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/DCIM/") && file.isFile()) {
                boolean thumb = "4001".equals(q.get("cmd"));
                body = thumb ? thumbnail(file) : Files.readAllBytes(file.toPath());
                type = thumb || path.endsWith(".JPG") ? "image/jpeg" : "video/mp4";
            } else {
                reply(socket.getOutputStream(), "404 Not Found", "text/plain", new byte[0]);
                return;
            }
            if (powered) reply(socket.getOutputStream(), "200 OK", type, body);
        } catch (Exception e) {
            // dropped connection or bad request
        }
    }
}
