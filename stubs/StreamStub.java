/*
 * Stand-in for MaharTv's streaming service (the REST API of network/TvApiService), JDK only.
 * Run from the project root: java stubs/StreamStub.java [port] [content folder, default stubs/content]
 *
 *   GET /api/promo_image  {"data":[{"name": <URL of an image>}, ...]}, one per file in promo/, in name order
 *   GET /api/live_stream  {"streaming_url": <URL of the live playlist>}, or 404 when live/ holds no .ts
 *   GET /live/index.m3u8  a live HLS playlist: a sliding window over live/'s .ts segments, looped,
 *                         whose media sequence moves on with the clock
 *   GET /promo/NAME, /live/SEQ.ts  the files themselves
 * The content folder is read on every request; URLs are built from the request's Host.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StreamStub {
    static final int WINDOW = 3; // segments in the playlist
    static final long START = System.currentTimeMillis();
    static Path content;

    public static void main(String[] args) throws IOException {
        content = Paths.get(args.length > 1 ? args[1] : "stubs/content");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        server.createContext("/", StreamStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StreamStub listening on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String base = "http://" + x.getRequestHeaders().getFirst("Host");
        List<String> promos = list("promo", "");
        List<String> segments = list("live", ".ts");
        if (path.equals("/api/promo_image")) {
            String data = promos.stream().map(n -> "{\"name\":\"" + base + "/promo/" + n + "\"}")
                    .collect(Collectors.joining(","));
            send(x, 200, "application/json", "{\"data\":[" + data + "]}");
        } else if (path.equals("/api/live_stream") && !segments.isEmpty()) {
            send(x, 200, "application/json", "{\"streaming_url\":\"" + base + "/live/index.m3u8\"}");
        } else if (path.equals("/live/index.m3u8") && !segments.isEmpty()) {
            send(x, 200, "application/vnd.apple.mpegurl", playlist(segments));
        } else if (path.startsWith("/promo/") && promos.contains(path.substring(7))) {
            file(x, content.resolve("promo").resolve(path.substring(7)));
        } else if (path.matches("/live/\\d+\\.ts") && !segments.isEmpty()) {
            long seq = Long.parseLong(path.substring(6, path.length() - 3));
            file(x, content.resolve("live").resolve(segments.get((int) (seq % segments.size()))));
        } else {
            send(x, 404, "text/plain", "not found: " + path);
        }
    }

    static List<String> list(String folder, String suffix) throws IOException {
        Path dir = content.resolve(folder);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    /** Segment SEQ of the endless stream is file SEQ mod n; a discontinuity starts each new loop. */
    static String playlist(List<String> segments) throws IOException {
        int n = segments.size();
        double[] seconds = new double[n];
        double longest = 0;
        for (int i = 0; i < n; i++) longest = Math.max(longest, seconds[i] = seconds(content.resolve("live").resolve(segments.get(i))));
        double now = (System.currentTimeMillis() - START) / 1000.0, start = 0;
        long seq = 0;
        while (start + seconds[(int) (seq % n)] <= now) start += seconds[(int) (seq++ % n)];
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append((long) Math.ceil(longest)).append("\n#EXT-X-MEDIA-SEQUENCE:").append(seq)
                .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append((seq - 1) / n).append('\n');
        for (long s = seq; s < seq + WINDOW; s++) {
            if (s > 0 && s % n == 0) m.append("#EXT-X-DISCONTINUITY\n");
            m.append(String.format(java.util.Locale.ROOT, "#EXTINF:%.3f,\n%d.ts\n", seconds[(int) (s % n)], s));
        }
        return m.toString();
    }

    /** A segment's length: the span of the PES timestamps (90 kHz) in its MPEG-TS packets. */
    static double seconds(Path ts) throws IOException {
        byte[] b = Files.readAllBytes(ts);
        long first = Long.MAX_VALUE, last = 0;
        for (int i = 0; i + 188 <= b.length; i += 188) {
            if (b[i] != 0x47 || (b[i + 1] & 0x40) == 0) continue; // no PES starts in this packet
            int q = i + 4 + ((b[i + 3] & 0x20) != 0 ? 1 + (b[i + 4] & 0xff) : 0);
            if (q + 14 > i + 188 || b[q] != 0 || b[q + 1] != 0 || b[q + 2] != 1 || (b[q + 7] & 0x80) == 0) continue;
            long pts = ((long) (b[q + 9] & 0x0e) << 29) | ((b[q + 10] & 0xff) << 22) | ((b[q + 11] & 0xfe) << 14)
                    | ((b[q + 12] & 0xff) << 7) | ((b[q + 13] & 0xff) >> 1);
            first = Math.min(first, pts);
            last = Math.max(last, pts);
        }
        if (last <= first) throw new IOException("no timestamps in " + ts);
        return (last - first) / 90000.0;
    }

    static void file(HttpExchange x, Path p) throws IOException {
        String type = Files.probeContentType(p);
        send(x, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(p));
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
