/*
 * Stand-in for the servers the app calls: the episode feed, the per-episode shownotes hosts, the
 * stream calendar and the art they link to. One HTTP server on 127.0.0.1:80 answers each host name
 * that stubs/hosts points here, from the data files under stubs/data, computed as those services
 * would: the feed with its Last-Modified time, a shownotes page only for an episode with an OPML
 * file, the calendar's weekly events expanded into single events.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    static final Path DATA = Paths.get("stubs", "data");
    private static final Pattern CALENDAR = Pattern.compile("/calendar/feeds/([^/@]+)@group\\.calendar\\.google\\.com/public/full");
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private static final DateTimeFormatter RFC_3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /** How many weeks ahead the weekly events are expanded. */
    private static final int WEEKS = 8;

    /**
     * Robolectric loads this class anew in each of its sandboxes, so the running server is kept
     * where all of them see it.
     */
    private static final String RUNNING = "stubs.StubServer.running";

    private StubServer() {
    }

    public static synchronized void start() throws IOException {
        if (System.getProperties().get(RUNNING) == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.getProperties().put(RUNNING, server);
        }
    }

    public static synchronized void stop() {
        HttpServer server = (HttpServer) System.getProperties().remove(RUNNING);
        if (server != null) {
            server.stop(0);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        // Any host name gets art under /art/, and this check runs ahead of every other route.
        Path file = path.startsWith("/art/") ? DATA.resolve("art").resolve(Paths.get(path).getFileName()) : null;
        try {
            if (file != null && Files.isRegularFile(file)) {
                send(exchange, 200, "image/png", Files.readAllBytes(file), null);
            } else if (host.equals("feed.nashownotes.com") && path.equals("/rss.xml")) {
                Path rss = DATA.resolve("rss.xml");
                String modified = HTTP_DATE.format(Files.getLastModifiedTime(rss).toInstant().atZone(ZoneOffset.UTC));
                send(exchange, 200, "application/rss+xml", Files.readAllBytes(rss), modified);
            } else if (host.endsWith(".noagendanotes.com")) {
                String episode = host.substring(0, host.indexOf('.'));
                Path opml = DATA.resolve("opml").resolve(episode + ".opml");
                if (!Files.isRegularFile(opml)) {
                    send(exchange, 404, "text/plain", "no shownotes".getBytes(StandardCharsets.UTF_8), null);
                } else if (path.equals("/")) {
                    String page = "<html><body><h1>" + episode + "</h1><div class=\"obyline\"><a href=\"http://" + host + "/"
                            + episode + ".opml\">OPML</a></div></body></html>";
                    send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8), null);
                } else if (path.equals("/" + episode + ".opml")) {
                    send(exchange, 200, "text/x-opml", Files.readAllBytes(opml), null);
                } else {
                    send(exchange, 404, "text/plain", new byte[0], null);
                }
            } else {
                Matcher calendar = CALENDAR.matcher(path);
                Path events = calendar.matches() ? DATA.resolve("calendar").resolve(calendar.group(1) + ".txt") : null;
                if (host.equals("www.google.com") && events != null && Files.isRegularFile(events)) {
                    String json = calendar(events, query(exchange.getRequestURI().getRawQuery()), ZonedDateTime.now());
                    send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8), null);
                } else {
                    send(exchange, 404, "text/plain", new byte[0], null);
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /**
     * The calendar feed's JSON: each weekly event of the file becomes single events in the weeks
     * around now; futureevents keeps those that start after now, sortorder orders them by start,
     * max-results cuts the list.
     */
    static String calendar(Path events, Map<String, String> query, ZonedDateTime now) throws IOException {
        List<ZonedDateTime[]> starts = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (String line : Files.readAllLines(events, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.trim().split("\\s+", 5);
            ZoneId zone = ZoneId.of(f[3]);
            LocalDate first = now.withZoneSameInstant(zone).toLocalDate().minusWeeks(1)
                    .with(TemporalAdjusters.nextOrSame(DayOfWeek.valueOf(f[0])));
            // Each weekly event yields only nine occurrences, from the past week to WEEKS weeks
            // ahead, where a real recurring event goes on without end; so a single-line file gives
            // at most nine entries even when max-results is 25.
            for (int week = 0; week <= WEEKS; week++) {
                ZonedDateTime start = ZonedDateTime.of(first.plusWeeks(week), LocalTime.parse(f[1]), zone);
                starts.add(new ZonedDateTime[] {start, start.plusMinutes(Integer.parseInt(f[2]))});
                titles.add(f[4]);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            if (!"true".equals(query.get("futureevents")) || starts.get(i)[0].isAfter(now)) {
                order.add(i);
            }
        }
        Comparator<Integer> byStart = Comparator.comparing(i -> starts.get(i)[0].toInstant());
        order.sort("descending".equals(query.get("sortorder")) ? byStart.reversed() : byStart);
        int max = Integer.parseInt(query.getOrDefault("max-results", "25"));

        List<Map<String, Object>> entries = new ArrayList<>();
        for (int i : order.subList(0, Math.min(max, order.size()))) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("title", Map.of("$t", titles.get(i)));
            // Every entry's content is empty here, whatever description a real calendar event
            // carries.
            entry.put("content", Map.of("$t", ""));
            entry.put("gd$when", List.of(Map.of("startTime", RFC_3339.format(starts.get(i)[0]),
                    "endTime", RFC_3339.format(starts.get(i)[1]))));
            entries.add(entry);
        }
        Map<String, Object> feed = new HashMap<>();
        feed.put("updated", Map.of("$t", RFC_3339.format(now)));
        feed.put("entry", entries);
        return new Gson().toJson(Map.of("version", "1.0", "encoding", "UTF-8", "feed", feed));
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

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String lastModified)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (lastModified != null) {
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }
}
