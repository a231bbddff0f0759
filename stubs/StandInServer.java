/*
 * Stand-in for the app's servers (car.example, pics.example, appstore.example), which can't be had
 * here: one HTTP server on 127.0.0.1 that the JVM reaches through stubs/hosts. Every answer is
 * computed from the request or read from stubs/data; the licence answer always refuses.
 * Run: java stubs/StandInServer.java PORT DATA_DIR REPORT_LOG MAVEN_PID; it ends when that process does.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    private static final String[] WEATHER = {"晴", "多云", "阴", "小雨", "雷阵雨", "小雪"};
    private static final String[] WIND = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};
    private static Path data;
    private static Path reports;

    public static void main(String[] args) throws IOException {
        data = Path.of(args[1]);
        reports = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        ProcessHandle.of(Long.parseLong(args[3])).ifPresent(maven -> maven.onExit().thenRun(() -> System.exit(0)));
        System.out.println("stand-in server on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            switch (host + path) {
                case "car.example/addr.php":
                    text(exchange, address(number(query, "latitude"), number(query, "longitude")));
                    break;
                case "car.example/weather.php":
                    text(exchange, weather(number(query, "latitude"), number(query, "longitude")));
                    break;
                case "car.example/api_new.php":
                    api(exchange, query);
                    break;
                case "pics.example/getqqmusicpic.php":
                    String key = query.getOrDefault("key", "").trim();
                    text(exchange, key.isEmpty() || key.equals("null") ? "error"
                            : "http://pics.example/cover/" + URLEncoder.encode(key, StandardCharsets.UTF_8) + ".png");
                    break;
                case "appstore.example/myappstore.php":
                    send(exchange, 200, "application/json", Files.readAllBytes(data.resolve("appstore.json")));
                    break;
                default:
                    files(exchange, host, path);
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void api(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.containsKey("checkver")) {
            text(exchange, Files.readString(data.resolve("release.txt")).trim());
        } else if (query.containsKey("wxacode")) {
            send(exchange, 200, "image/png", bindingImage(query.getOrDefault("Mid", "")));
        } else if (query.containsKey("Mid")) {
            String mid = query.get("Mid");
            Files.writeString(reports, String.join(" ", mid, query.get("latitude"), query.get("longitude"),
                    query.get("speed")) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            text(exchange, "ok||" + mid + "||0");
        } else {
            throw new IllegalArgumentException("no action");
        }
    }

    /** Release APK, store APKs and icons, song covers: all made from the name in the path. */
    private static void files(HttpExchange exchange, String host, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (host.equals("car.example") && path.startsWith("/release/") && name.endsWith(".apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", apk(name));
        } else if (host.equals("appstore.example") && path.startsWith("/apk/") && name.endsWith(".apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", apk(name));
        } else if ((host.equals("appstore.example") && path.startsWith("/icon/") || host.equals("pics.example")
                && path.startsWith("/cover/")) && name.endsWith(".png")) {
            send(exchange, 200, "image/png", solid(URLDecoder.decode(name, StandardCharsets.UTF_8)));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String address(double latitude, double longitude) {
        return String.format(Locale.US, "%s%.4f %s%.4f 第%d街区", latitude >= 0 ? "北纬" : "南纬", Math.abs(latitude),
                longitude >= 0 ? "东经" : "西经", Math.abs(longitude), cell(latitude, longitude) % 100 + 1);
    }

    /** city|temperature|weather|humidity|air|wind, the fields that driving reads being 0, 1, 2 and 5. */
    private static String weather(double latitude, double longitude) {
        long cell = cell(latitude, longitude);
        int temperature = (int) Math.round(32 - 0.7 * Math.abs(latitude));
        return String.format(Locale.US, "城区%d|%d℃|%s|湿度%d%%|空气良|%s%d级", cell % 100 + 1, temperature,
                WEATHER[(int) (cell % WEATHER.length)], 30 + cell % 60, WIND[(int) (cell % WIND.length)], 1 + cell % 6);
    }

    private static long cell(double latitude, double longitude) {
        return Math.abs((long) Math.floor(latitude * 10) * 3600 + (long) Math.floor(longitude * 10));
    }

    private static double number(Map<String, String> query, String name) {
        try {
            return Double.parseDouble(query.get(name));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(name);
        }
    }

    /** A 21x21 grid of black and white cells from the machine code's hash, scaled eight times. */
    private static byte[] bindingImage(String mid) throws IOException {
        if (mid.isEmpty()) {
            throw new IllegalArgumentException("Mid");
        }
        BufferedImage image = new BufferedImage(21 * 8, 21 * 8, BufferedImage.TYPE_INT_RGB);
        long seed = mid.hashCode();
        for (int cell = 0; cell < 21 * 21; cell++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int rgb = (seed >>> 63) == 1 ? 0x000000 : 0xFFFFFF;
            for (int i = 0; i < 64; i++) {
                image.setRGB(cell % 21 * 8 + i % 8, cell / 21 * 8 + i / 8, rgb);
            }
        }
        return png(image);
    }

    /** A 64x64 image of one colour taken from the name's hash. */
    private static byte[] solid(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65536f, 0.7f, 0.8f);
        for (int i = 0; i < 64 * 64; i++) {
            image.setRGB(i % 64, i / 64, rgb);
        }
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A zip that names the package and version it stands for, with 256 KB of filler, unsigned. */
    private static byte[] apk(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.txt"));
            zip.write(("stand-in package " + name + "\n").getBytes(StandardCharsets.UTF_8));
            byte[] filler = new byte[256 * 1024];
            for (int i = 0; i < filler.length; i++) {
                filler[i] = (byte) (i * 31 + name.hashCode());
            }
            ZipEntry entry = new ZipEntry("assets/filler");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(filler.length);
            CRC32 crc = new CRC32();
            crc.update(filler);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(filler);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
