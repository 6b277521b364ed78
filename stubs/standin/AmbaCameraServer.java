// Stand-in for an Amba Wi-Fi action camera: JSON commands, replies and notifications on port 7878,
// thumbnail and file data on 8787, media over HTTP on 80 (/SD/DCIM/...). Plain Java; keeps real
// state. Started as either variant: SJ8PRO (a transfer's md5 in its end notification) or A12CAM.
package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static standin.StandIns.*;

/**
 * Simulates the camera on three listening sockets. Each command-port connection is read character
 * by character and split into top-level JSON objects by counting braces outside strings. Thumbnail
 * and file requests go to transfer, which pushes the bytes over the latest data-port connection.
 * Every other command runs in command under the object lock, and any command but 257 must carry
 * the token that 257 handed out or it gets rval -4. Settings, the recording start time, free space
 * and a media folder under a temp directory are shared by the command handler, the HTTP server and
 * a notifier. While recording, that notifier broadcasts a msg_id 7 record_time notification once a
 * second. After powerOff, the server closes its command clients and closes each new connection as
 * soon as it is accepted.
 */
public class AmbaCameraServer implements Closeable {
    public static final String SJ8PRO = "SJ8PRO", A12 = "A12CAM", FINISH = "get_file_finish";
    static final Map<String, String[]> OPTIONS = new LinkedHashMap<>();
    static final String[] DEFAULTS = {"photo_size", "12M (4000x3000 4:3)", "video_resolution", "1920x1080 30P 16:9",
            "loop_record", "off", "record_audio", "on", "video_standard", "NTSC", "system_mode", "record"};
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|(-?\\d+))");

    static {
        System.setProperty("java.awt.headless", "true");
        OPTIONS.put("photo_size", new String[]{"12M (4000x3000 4:3)", "8M (3264x2448 4:3)", "5M (2592x1944 4:3)"});
        OPTIONS.put("video_resolution", new String[]{"3840x2160 30P 16:9", "2560x1440 30P 16:9", "1920x1080 60P 16:9",
                "1920x1080 30P 16:9", "1280x720 120P 16:9"});
        OPTIONS.put("loop_record", new String[]{"off", "3 minutes", "5 minutes", "10 minutes"});
        OPTIONS.put("record_audio", new String[]{"off", "on"});
        OPTIONS.put("video_standard", new String[]{"NTSC", "PAL"});
        OPTIONS.put("system_mode", new String[]{"capture", "record"});
    }

    public final String model;
    public volatile boolean powered;
    public volatile int battery;
    public volatile long freeKb;
    public volatile String ssid = "AMBACAM", password = "1234567890", clock;
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** The camera's /tmp/SD0 is root; media in root/DCIM/100MEDIA. */
    public final File root;
    /** Client-info and data requests as "msg_id param[ type]", in order. */
    public final List<String> transfers = new CopyOnWriteArrayList<>();
    /** Test knobs: the next n client-info (261) requests are refused; the next n transfers carry a wrong md5. */
    public volatile int refuse, badMd5;
    private volatile long recordStart = -1;
    private volatile int token;
    private volatile Socket dataClient;
    private String cwd = "/tmp/SD0";
    private int counter;
    private final ServerSocket cmd = new ServerSocket(), data = new ServerSocket(), http = new ServerSocket();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(daemons("AmbaCameraServer"));
    private final ScheduledExecutorService notifier = Executors.newSingleThreadScheduledExecutor(daemons("AmbaCameraServer"));

    /** Starts a camera of that model (SJ8PRO or A12CAM) answering on host:7878, 8787 and 80. */
    public static AmbaCameraServer start(String host, String model) throws IOException {
        return new AmbaCameraServer(host, model);
    }

    public static void main(String[] args) throws Exception {
        start(args[0], args[1]);
        Thread.currentThread().join();
    }

    private AmbaCameraServer(String host, String model) throws IOException {
        this.model = model;
        root = Files.createTempDirectory("ambacam").toFile();
        file("/DCIM/100MEDIA").mkdirs();
        powered = true;
        battery = 80;
        freeKb = 2L << 20;
        for (int i = 0; i < DEFAULTS.length; i += 2) settings.put(DEFAULTS[i], DEFAULTS[i + 1]);
        for (int i = 0; i < 4; i++) if (i < 2) photo(); else video(150_000);
        int[] ports = {7878, 8787, 80};
        ServerSocket[] servers = {cmd, data, http};
        for (int i = 0; i < 3; i++) {
            ServerSocket s = servers[i];
            try {
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(host, ports[i]));
            } catch (IOException e) {
                close();
                throw new IOException(host + ":" + ports[i], e);
            }
            workers.execute(() -> accept(s));
        }
        notifier.scheduleAtFixedRate(() -> {
            if (isRecording()) notify("record_time", String.valueOf(recordSeconds()), "");
        }, 1, 1, TimeUnit.SECONDS);
    }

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

    /** Photos and videos (no THM files), by name. */
    public List<File> media() {
        return Arrays.stream(file("/DCIM/100MEDIA").listFiles((d, n) -> !n.endsWith(".THM"))).sorted().collect(Collectors.toList());
    }

    @Override
    public void close() {
        powerOff();
        quietClose(cmd);
        quietClose(data);
        quietClose(http);
        quietClose(dataClient);
        workers.shutdownNow();
        notifier.shutdownNow();
    }

    private void handle(Socket client, String message) throws Exception {
        Map<String, String> q = new HashMap<>();
        Matcher m = FIELD.matcher(message);
        while (m.find()) q.put(m.group(1), m.group(2) != null ? m.group(2).replace("\\/", "/").replace("\\\"", "\"") : m.group(3));
        int id = parse(q.get("msg_id"));
        String reply = "\"rval\":-1";
        try {
            if (id == 1025 || id == 1285) reply = transfer(id, q);
            else synchronized (this) {
                reply = id != 257 && parse(q.get("token")) != token ? "\"rval\":-4" : command(id, q.get("type"), q.get("param"));
            }
        } catch (IOException e) { // data connection closed
        }
        write(client, "{\"msg_id\":" + id + "," + (reply.startsWith("\"rval\"") ? reply : "\"rval\":0" + (reply.length() > 1 ? reply : "")) + "}");
    }

    /** The reply's fields after rval (",..." on success) or "\"rval\":N". */
    private String command(int id, String type, String param) throws Exception {
        String value = type == null ? null : settings.get(type);
        switch (id) {
            case 257: token = new Random().nextInt(999) + 1; return ",\"param\":" + token;
            case 259: return ",";
            case 261:
                transfers.add("261 " + param);
                return refuse > 0 && refuse-- > 0 ? "\"rval\":-21" : ",";
            case 11: return ",\"model\":" + q(model) + ",\"chip\":\"A12\",\"fw_ver\":" + q(model + "-V1.0.4");
            case 3:
                Map<String, String> all = new TreeMap<>(settings);
                all.put("app_status", isRecording() ? "record" : "idle");
                return ",\"param\":[" + all.entrySet().stream().map(e -> "{" + q(e.getKey()) + ":" + q(e.getValue()) + "}").collect(Collectors.joining(",")) + "]";
            case 9:
                if (!OPTIONS.containsKey(param)) return "\"rval\":-9";
                return ",\"param\":" + q(param) + ",\"permission\":\"settable\",\"options\":["
                        + Arrays.stream(OPTIONS.get(param)).map(AmbaCameraServer::q).collect(Collectors.joining(",")) + "]";
            case 2:
                if ("camera_clock".equals(type)) clock = param;
                else if ("wifi_ssid".equals(type)) ssid = param;
                else if ("wifi_password".equals(type)) password = param;
                else if ("restore_factory_settings".equals(type) && !isRecording())
                    for (int i = 0; i < DEFAULTS.length; i += 2) settings.put(DEFAULTS[i], DEFAULTS[i + 1]);
                else if (value != null && !isRecording() && Arrays.asList(OPTIONS.get(type)).contains(param)) settings.put(type, param);
                else return "\"rval\":-14";
                return ",\"type\":" + q(type);
            case 4:
                if (isRecording()) return "\"rval\":-1";
                for (File m : file("/DCIM/100MEDIA").listFiles()) m.delete();
                freeKb = 2L << 20;
                return ",";
            case 5: return ",\"type\":\"free\",\"param\":" + freeKb;
            case 12: workers.execute(() -> { sleep(100); powerOff(); }); return ",";
            case 13: return ",\"type\":\"battery\",\"param\":" + q(String.valueOf(battery));
            case 513:
                if (isRecording() || !"record".equals(settings.get("system_mode")) || freeKb < 200) return "\"rval\":-1";
                recordStart = System.currentTimeMillis();
                notify("start_video_record", "", "");
                return ",";
            case 514:
                if (!isRecording()) return "\"rval\":-1";
                File video = video(Math.max(1, recordSeconds()) * 150_000);
                recordStart = -1;
                notify("video_record_complete", "/tmp/SD0/DCIM/100MEDIA/" + video.getName(), "");
                return ",";
            case 769:
                if (!"capture".equals(settings.get("system_mode")) || freeKb < 100) return "\"rval\":-1";
                notify("photo_taken", "/tmp/SD0/DCIM/100MEDIA/" + photo().getName(), "");
                return ",";
            case 1281:
                File file = file(param);
                long kb = file.length() / 1024;
                if (!file.isFile() || !file.delete()) return "\"rval\":-26";
                thm(file).delete();
                freeKb += kb;
                return ",";
            case 1283:
                if (!file(param).isDirectory()) return "\"rval\":-26";
                cwd = param.endsWith("/") ? param.substring(0, param.length() - 1) : param;
                return ",\"param\":" + q(cwd);
            case 1282:
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                return ",\"listing\":[" + Arrays.stream(file(cwd).listFiles()).sorted().map(e -> "{" + q(e.getName() + (e.isDirectory() ? "/" : ""))
                        + ":" + q((e.isDirectory() ? "" : e.length() + " bytes|") + f.format(new Date(e.lastModified()))) + "}").collect(Collectors.joining(",")) + "]";
            default: return "\"rval\":-13";
        }
    }

    /** Sends a thumbnail (1025) or a file (1285) on the data port, then replies and notifies. */
    private String transfer(int id, Map<String, String> q) throws Exception {
        String path = q.get("param"), type = q.get("type");
        File file = file(path);
        transfers.add(id + " " + path + (type == null ? "" : " " + type));
        if (parse(q.get("token")) != token || !file.isFile()) return "\"rval\":-26";
        byte[] bytes = id == 1285 ? Files.readAllBytes(file.toPath()) : "idr".equals(type) ? idr(file) : thumbnail(file);
        String md5 = md5(badMd5 > 0 && badMd5-- > 0 ? new byte[1] : bytes);
        for (int i = 0; i < 150 && dataClient == null; i++) sleep(20);
        Socket s = dataClient; // one transfer per data connection
        dataClient = null;
        if (s == null) return "\"rval\":-1";
        s.getOutputStream().write(bytes);
        s.getOutputStream().flush();
        boolean inReply = id == 1025 && !SJ8PRO.equals(model);
        if (!inReply) notifier.schedule(() -> notify(FINISH, path, ",\"md5sum\":" + q(md5) + ",\"size\":" + bytes.length), 50, TimeUnit.MILLISECONDS);
        return ",\"size\":" + bytes.length + (id == 1285 ? ",\"rem_size\":0" : ",\"type\":" + q(type)) + (inReply ? ",\"md5sum\":" + q(md5) : "");
    }

    private void notify(String type, String param, String extra) {
        String msg = "{\"msg_id\":7,\"type\":" + q(type) + ",\"param\":" + q(param) + extra + "}";
        for (Socket c : clients)
            try {
                write(c, msg);
            } catch (IOException e) { // gone; its reader removes it
            }
    }

    private static void write(Socket s, String msg) throws IOException {
        synchronized (s) {
            s.getOutputStream().write(msg.getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
        }
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private File file(String cameraPath) {
        return new File(root, cameraPath == null ? "-" : cameraPath.replaceFirst("^/tmp/SD0", ""));
    }

    private File newFile(String name) {
        return file(String.format("/DCIM/100MEDIA/" + name, ++counter));
    }

    private File photo() throws IOException {
        File f = newFile("IMG_%04d.JPG");
        write(f, jpeg(image(640, 480, counter)));
        return f;
    }

    private File video(int bytes) throws IOException {
        File f = newFile("VID_%04d.MP4");
        // A video here is seeded random bytes of the requested length, not a playable MP4 like a
        // real camera's recording; only the THM picture written beside it holds an image.
        byte[] content = new byte[bytes];
        new Random(counter).nextBytes(content);
        write(f, content);
        write(thm(f), jpeg(image(160, 120, counter)));
        return f;
    }

    private void write(File f, byte[] content) throws IOException {
        Files.write(f.toPath(), content);
        f.setLastModified(1_700_000_000_000L + counter * 60_000L);
        freeKb -= content.length / 1024;
    }

    private static BufferedImage scaled(File f, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(ImageIO.read(f), 0, 0, w, h, null);
        g.dispose();
        return img;
    }

    /** A photo's 160x120 thumbnail, or a video's THM file. */
    private byte[] thumbnail(File f) throws IOException {
        return f.getName().endsWith(".MP4") ? Files.readAllBytes(thm(f).toPath()) : jpeg(scaled(f, 160, 120));
    }

    private static File thm(File video) {
        return new File(video.getPath().replace(".MP4", ".THM"));
    }

    /** The video's first frame (its THM picture at 320x240) as one H.264 IDR frame. */
    private byte[] idr(File f) throws IOException {
        BufferedImage img = scaled(thm(f), 320, 240);
        Picture pic = Picture.create(320, 240, ColorSpace.YUV420J);
        byte[][] p = pic.getData();
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++) {
                int rgb = img.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
                p[0][y * 320 + x] = (byte) (Math.round(0.299 * r + 0.587 * g + 0.114 * b) - 128);
                if (x % 2 == 0 && y % 2 == 0) {
                    p[1][y / 2 * 160 + x / 2] = (byte) Math.min(127, Math.round(-0.1687 * r - 0.3313 * g + 0.5 * b));
                    p[2][y / 2 * 160 + x / 2] = (byte) Math.min(127, Math.round(0.5 * r - 0.4187 * g - 0.0813 * b));
                }
            }
        ByteBuffer out = H264Encoder.createH264Encoder().encodeIDRFrame(pic, ByteBuffer.allocate(320 * 240 * 3));
        byte[] bytes = new byte[out.remaining()];
        out.get(bytes);
        return bytes;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (!powered) quietClose(s);
                else if (server == http) workers.execute(() -> serve(s));
                else workers.execute(() -> read(s, server == cmd));
            } catch (IOException | RejectedExecutionException e) { // closed
            }
        }
    }

    /** A command client: JSON objects in, a reply each. A data client: kept till it closes. */
    private void read(Socket s, boolean command) {
        if (command) clients.add(s);
        else dataClient = s;
        try (Socket socket = s; Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder buf = new StringBuilder();
            int c, depth = 0;
            boolean string = false, escape = false;
            while ((c = in.read()) >= 0) {
                if (!command) continue;
                buf.append((char) c);
                if (escape) escape = false;
                else if (string) {
                    escape = c == '\\';
                    string = c != '"';
                } else if (c == '"') string = true;
                else if (c == '{') depth++;
                else if (c == '}' && --depth == 0) {
                    if (powered) handle(socket, buf.toString());
                    buf.setLength(0);
                }
            }
        } catch (Exception e) { // closed
        } finally {
            clients.remove(s);
            if (dataClient == s) dataClient = null;
        }
    }

    /** One HTTP GET per connection: a media file under /SD/. */
    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String path = in.readLine().split(" ")[1];
            while (!in.readLine().isEmpty()) ; // headers
            File file = new File(root, path.replaceFirst("^/SD", ""));
            boolean ok = path.startsWith("/SD/DCIM/") && file.isFile();
            if (ok) reply(socket.getOutputStream(), "200 OK", path.endsWith(".JPG") ? "image/jpeg" : "video/mp4", Files.readAllBytes(file.toPath()));
            else reply(socket.getOutputStream(), "404 Not Found", "text/plain", new byte[0]);
        } catch (Exception e) { // dropped connection or bad request
        }
    }
}
