/*
 * A stand-in for the dispatch server. It is not the real server that
 * commands the phones; it only lets the app run. It listens on 127.0.0.1,
 * answers "/?redirect=NAME" with its own address, answers every other GET
 * from a script of JSON replies (or the keep-alive {"v":1}), takes ACRA
 * crash reports as POSTs, and prints and records every request it gets.
 * Its answers are the run's input: what the app does depends on the script.
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DispatchServer {
    private static final String KEEP_ALIVE = "{\"v\":1}";

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService pool;
    private final List<String[]> script = new ArrayList<String[]>(); // unused lines: {query part or "*", json}
    private final List<String> requests = new ArrayList<String>();

    public DispatchServer(int port) {
        requestedPort = port;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized void addReply(String line) {
        if (line == null) return;
        String s = line.trim();
        if (s.length() == 0 || s.startsWith("#")) return;
        int sp = s.indexOf(' ');
        if (sp < 0) return; // no JSON part
        script.add(new String[] { s.substring(0, sp), s.substring(sp + 1).trim() });
    }

    /** Drops the unused script lines. */
    public synchronized void clear() {
        script.clear();
    }

    public void loadScript(File f) {
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) addReply(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    private synchronized void record(String line) {
        requests.add(line);
        System.out.println(line);
    }

    // The first unused line whose part is in the query, else the next unused "*" line.
    // A line that has been used is taken out of the script.
    private synchronized String nextReply(String query) {
        for (int i = 0; i < script.size(); i++) {
            String part = script.get(i)[0];
            if (!part.equals("*") && query.contains(part)) return script.remove(i)[1];
        }
        for (int i = 0; i < script.size(); i++) {
            if (script.get(i)[0].equals("*")) return script.remove(i)[1];
        }
        return KEEP_ALIVE;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                record("POST " + path + " " + body.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' '));
                reply(ex, "ok");
                return;
            }
            String query = decode(ex.getRequestURI().getRawQuery());
            record("GET " + path + "?" + query);
            String json;
            if (query.startsWith("redirect=")) {
                json = "{\"v\":1,\"t\":26,\"e\":\"" + getUrl() + "\",\"i\":1}";
            } else {
                json = nextReply(query);
            }
            reply(ex, json);
        } finally {
            ex.close();
        }
    }

    private static String decode(String raw) {
        return raw == null ? "" : URLDecoder.decode(raw, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8888;
        DispatchServer s = new DispatchServer(port);
        if (args.length > 0 && args[0].length() > 0) s.loadScript(new File(args[0]));
        s.start();
        System.out.println("DispatchServer on " + s.getUrl());
    }
}
