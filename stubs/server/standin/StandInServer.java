/*
 * Stand-in for the Teltevik backend (configuration, keywords, icon assets), the analytics server
 * (batches, S3 uploads) and the Airbreak notice endpoint, all on one loopback port.
 * Data folder: configuration.json, keywords.json, assets/<files>, assets_version (text, default
 * "1.0"), assets.json (optional: served as is instead of the computed assets document); each
 * body received by POST/PUT is kept as received/<number>-<method><path>; a file "refuse" in the
 * data folder makes every request answer 500.
 * Run: java stubs/server/standin/StandInServer.java <dataDir> [port]   (port 18089 by default)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

    private final File dataDir;
    private final File receivedDir;
    private final AtomicInteger received;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StandInServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        receivedDir = new File(dataDir, "received");
        receivedDir.mkdirs();
        String[] old = receivedDir.list();
        received = new AtomicInteger(old == null ? 0 : old.length);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static StandInServer start(File dataDir, int port) throws IOException {
        StandInServer s = new StandInServer(dataDir, port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (new File(dataDir, "refuse").exists()) {
                send(ex, 500, null, null);
            } else if (method.equals("POST") || method.equals("PUT")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String name = String.format("%04d-%s%s", received.incrementAndGet(), method, path.replaceAll("[^A-Za-z0-9.-]", "_"));
                Files.write(new File(receivedDir, name).toPath(), body);
                // Every POST or PUT gets 200 with no body and no ETag, whatever its path. Amazon
                // S3 answers a successful object PUT with an ETag header, which this stub never
                // sends.
                send(ex, 200, new byte[0], null);
            } else if (!method.equals("GET")) {
                send(ex, 405, null, null);
            } else if (path.equals("/api/configuration")) {
                serveFile(ex, new File(dataDir, "configuration.json"));
            } else if (path.equals("/api/keywords")) {
                serveFile(ex, new File(dataDir, "keywords.json"));
            } else if (path.equals("/api/assets")) {
                File document = new File(dataDir, "assets.json");
                serve(ex, document.isFile() ? Files.readAllBytes(document.toPath()) : assetsDocument().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/assets/") && !path.substring(12).contains("/") && !path.substring(12).startsWith(".")) {
                serveFile(ex, new File(new File(dataDir, "assets"), path.substring(12)));
            } else {
                send(ex, 404, null, null);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    /** {"version":"<assets_version>","files":[{"name":"<file>","md5":"<hex>"},...]} in name order. */
    private String assetsDocument() throws IOException {
        File versionFile = new File(dataDir, "assets_version");
        String version = versionFile.exists() ? Files.readString(versionFile.toPath()).trim() : "1.0";
        File[] files = new File(dataDir, "assets").listFiles(File::isFile);
        StringBuilder json = new StringBuilder("{\"version\":\"").append(version).append("\",\"files\":[");
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(files[i].getName())
                        .append("\",\"md5\":\"").append(md5(Files.readAllBytes(files[i].toPath()))).append("\"}");
            }
        }
        return json.append("]}").toString();
    }

    private void serveFile(HttpExchange ex, File file) throws IOException {
        if (file.isFile()) {
            serve(ex, Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, null, null);
        }
    }

    /** 200 with an ETag from the content, or 304 when If-None-Match holds that ETag. */
    private void serve(HttpExchange ex, byte[] body) throws IOException {
        String etag = "\"" + md5(body) + "\"";
        boolean same = etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"));
        send(ex, same ? 304 : 200, same ? null : body, etag);
    }

    private static void send(HttpExchange ex, int code, byte[] body, String etag) throws IOException {
        if (etag != null) {
            ex.getResponseHeaders().set("ETag", etag);
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/standin/StandInServer.java <dataDir> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18089;
        start(new File(args[0]), port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ serving " + new File(args[0]).getAbsolutePath());
    }
}
