package com.lz.qscanner.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server (not part of the app): the app's own server, its cloud store and CDN, its web pages and
 * downloads, and the recognition services it calls, on 127.0.0.1 ports 80 (http) and 443 (https), so the app's URLs
 * stay as written. The JVM is pointed here by -Djdk.net.hosts.file=stubs/server/hosts (every host the app names
 * mapped to 127.0.0.1; the server listens on the address given there) and trusts the certificate through
 * -Djavax.net.ssl.trustStore (made at build time by stubs/server/make-cert.sh; the server's keystore lies beside the
 * truststore). Runs in-process: tests and the host
 * driver call start(). Every answer is computed from the request; the state (accounts, cloud files, objects, orders,
 * tokens) lives in memory for the server's life. Configuration (sys-params, sell packages) is stubs/server/data.json.
 * Handlers: {@link AppApi} (app server), {@link ObjectStore} (OSS and CDN), {@link StaticFiles} (pages and
 * downloads), {@link AiServices} (OCR, cards, receipts, table, classify, translate, segmentation, restore, motion).
 */
public final class StubServer {

    /** Set JVM-wide once listening, so a second class loader's copy of this class does not bind again. */
    private static final String STARTED = "stubserver.started";
    private static boolean started;

    /** stubs/server (data.json, pages/). */
    static File dir;
    /** data.json. */
    static JSONObject data;
    /** Scratch folder for this server's life (OCR input, ffmpeg output, generated media). */
    static File work;

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.ofHours(8));
    static final DateTimeFormatter TIME_SPACE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.ofHours(8));
    private static final boolean LOG = Boolean.getBoolean("stubserver.log");

    private StubServer() {
    }

    /** Starts both listeners once per JVM and returns when they accept connections. */
    public static synchronized void start() throws Exception {
        if (started || System.getProperty(STARTED) != null) {
            return;
        }
        dir = new File(System.getProperty("stubserver.dir", new File(System.getProperty("user.dir"), "stubs/server").getPath()));
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
        work = Files.createTempDirectory("stubserver").toFile();
        work.deleteOnExit();
        SSLContext ssl = sslContext();
        InetAddress address = bindAddress();
        // The listeners' threads are made on a daemon thread, so they are daemons too and a finished JVM does not
        // wait for them.
        Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            try {
                ExecutorService pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                });
                HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
                http.createContext("/", StubServer::dispatch);
                http.setExecutor(pool);
                http.start();
                // https: TLS ends here and the plain request goes on to port 80 (a TLS socket per connection is
                // sturdier than the JDK server's own TLS engine under the test sandbox's security provider)
                ServerSocket tls = ssl.getServerSocketFactory().createServerSocket(443, 50, address);
                Thread acceptor = new Thread(() -> {
                    while (!tls.isClosed()) {
                        try {
                            Socket client = tls.accept();
                            pool.execute(() -> relay(client, address, pool));
                        } catch (IOException e) {
                            // one failed accept; go on
                        }
                    }
                }, "stub-server-tls");
                acceptor.start();
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        started = true;
        System.setProperty(STARTED, "true");
    }

    /**
     * The address the hosts file gives the app server (127.0.0.1 in stubs/server/hosts; a copy of the hosts file with
     * another loopback address lets a second JVM run its own server), or 127.0.0.1 when it names none.
     */
    private static InetAddress bindAddress() {
        try {
            InetAddress a = InetAddress.getByName("app-server.example");
            if (a.isLoopbackAddress()) {
                return a;
            }
        } catch (IOException e) {
            // no hosts file: the app's hosts do not lead here anyway
        }
        return InetAddress.getLoopbackAddress();
    }

    /** Carries one TLS connection's bytes to the plain listener and back. */
    private static void relay(Socket client, InetAddress address, ExecutorService pool) {
        try (Socket c = client; Socket plain = new Socket(address, 80)) {
            ((SSLSocket) c).startHandshake();
            pool.execute(() -> {
                try {
                    c.getInputStream().transferTo(plain.getOutputStream());
                    plain.shutdownOutput();
                } catch (IOException e) {
                    // the client went away
                }
            });
            plain.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException e) {
            // a failed handshake or a dropped connection ends only this connection
        }
    }

    /** The server's key and certificate, from the keystore that make-cert.sh put beside the app's truststore. */
    private static SSLContext sslContext() throws Exception {
        String trust = System.getProperty("javax.net.ssl.trustStore");
        String path = System.getProperty("stubserver.keystore",
                trust == null ? null : new File(new File(trust).getParentFile(), "stubserver-keystore.p12").getPath());
        if (path == null || !new File(path).isFile()) {
            throw new IOException("stand-in server keystore not found (" + path + "): run the build (make-cert.sh) and set "
                    + "-Djavax.net.ssl.trustStore");
        }
        char[] pass = System.getProperty("stubserver.keystorePassword",
                System.getProperty("javax.net.ssl.trustStorePassword", "stubserver")).toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // the first provider's TLS: in Robolectric's sandbox that is Conscrypt (installed first there), whose crypto the
        // JDK's own TLS would otherwise be handed and fail on
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Routes by the Host header; a host nobody serves answers 404. */
    private static void dispatch(HttpExchange ex) throws IOException {
        String host = host(ex);
        try {
            switch (host) {
                case "app-server.example":
                case "scanner.example":
                case "files.example":
                case "service.example":
                    AppApi.handle(ex);
                    break;
                case "cdn.app-server.example":
                    ObjectStore.handleCdn(ex);
                    break;
                case "pages.example":
                case "res.appfiles.example":
                    StaticFiles.handle(ex, host);
                    break;
                case "aip.baidubce.com":
                case "fanyi-api.baidu.com":
                case "ai.app-server.example":
                    AiServices.handle(ex, host);
                    break;
                default:
                    if (host.endsWith(".aliyuncs.com")) {
                        ObjectStore.handleOss(ex, host);
                    } else {
                        send(ex, 404, "text/plain", "no such host".getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (Exception e) {
            System.out.println("[stub-server] " + ex.getRequestMethod() + " " + host + ex.getRequestURI() + ": " + e);
            e.printStackTrace(System.out);
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) {
            return "";
        }
        int colon = h.indexOf(':');
        return (colon >= 0 ? h.substring(0, colon) : h).toLowerCase(Locale.ROOT);
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    static String text(HttpExchange ex) throws IOException {
        return new String(body(ex), StandardCharsets.UTF_8);
    }

    /** A JSON request body; an empty body is an empty object. */
    static JSONObject json(HttpExchange ex) throws Exception {
        String s = text(ex).trim();
        return s.isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    /** name=value&... (a query string or a form body), decoded. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) {
            return m;
        }
        for (String part : s.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    static void sendJson(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json;charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        if (LOG) {
            System.out.println("[stub-server] " + ex.getRequestMethod() + " " + host(ex) + ex.getRequestURI().getPath() + " -> " + status);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (bytes.length == 0 ? -1 : bytes.length));
        if (!head && bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/html;charset=utf-8",
                "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    /** The app server's envelope, as ScannerApiClient.checkResponse reads it: code "0" and obj. */
    static JSONObject ok(Object obj) throws Exception {
        JSONObject j = new JSONObject();
        j.put("code", "0");
        j.put("reason", "");
        if (obj != null) {
            j.put("obj", obj);
        }
        return j;
    }

    /** The envelope of a refused request: a non-zero code and the reason the app shows. */
    static JSONObject fail(String code, String reason) throws Exception {
        JSONObject j = new JSONObject();
        j.put("code", code);
        j.put("reason", reason);
        return j;
    }

    /** A data.json value as the server stores it: strings as they are, JSON written as its text. */
    static String asString(Object v) {
        return v instanceof String ? (String) v : String.valueOf(v);
    }

    /** The sys-params of data.json in file order. */
    static JSONArray sysParams() throws Exception {
        JSONObject params = data.getJSONObject("sysParams");
        JSONArray arr = new JSONArray();
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject p = new JSONObject();
            p.put("paramName", name);
            p.put("paramValue", asString(params.get(name)));
            arr.put(p);
        }
        return arr;
    }

    static String now() {
        return TIME.format(Instant.now());
    }
}
