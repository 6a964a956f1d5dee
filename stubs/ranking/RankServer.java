package ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's ranking server, which can't be had here: an HTTP server on loopback
 * that answers GET /cgi-bin/brevrank.cgi?f=2&s=SCORE&l=LEVEL&t=MOVES with the rank of this score
 * among all the scores it has been sent for that level, such as "Rank 2/5". The game keeps its
 * own address; point it here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Start it with: java stubs/ranking/RankServer.java [PORT]
 */
public final class RankServer {
    private final Map<String, List<Integer>> scores = new HashMap<>();
    private final HttpServer server;
    /** The game record (t) of the last result sent. */
    public volatile String lastRecord;

    public RankServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cgi-bin/brevrank.cgi", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        lastRecord = query.get("t");
        int status = 200;
        String answer;
        try {
            answer = rank(query.get("l"), Integer.parseInt(query.get("s")));
        } catch (NumberFormatException e) {
            status = 400;
            answer = "Bad request";
        }
        byte[] body = answer.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String rank(String level, int score) {
        List<Integer> list = scores.computeIfAbsent(level, k -> new ArrayList<>());
        list.add(score);
        int rank = 1;
        for (int s : list) {
            if (s > score) {
                rank++;
            }
        }
        return "Rank " + rank + "/" + list.size();
    }

    public static void main(String[] args) throws IOException {
        RankServer server = new RankServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Ranking stand-in on 127.0.0.1:" + server.port());
    }
}
