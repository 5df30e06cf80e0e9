/*
 * Stand-in for the app's web service at https://service.example/ (ILMUE, ILMBP, ILMRP) and for the
 * licence server's activation address (ILMAC, plain HTTP). The real servers can't be had, so the
 * tests and the README's start command run this small in-memory server instead, reached as an HTTP
 * proxy (http.proxyHost/http.proxyPort) or directly; HTTPS goes through its CONNECT tunnel
 * (https.proxyHost/https.proxyPort) to the same handler, with a certificate for service.example
 * that keytool makes at start and that only this JVM trusts. The licence address always answers
 * "Refused": this stand-in has no key and signs nothing.
 */
package servicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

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
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs a plain HTTP server, an HTTPS server and a raw socket acceptor on loopback ports the system
 * picks. Both servers hand every request to handle, so the emails and backups maps are shared
 * whichever way a request came. start must come before useAsProxy, which points the JVM-wide proxy
 * properties and the default HTTPS socket factory at this instance. The handler chooses its reply
 * from the last path segment alone, whatever the host or method, keeps its data only in memory,
 * and answers bad requests with status 200 and a text body.
 */
public final class ServiceStub {
    private static final byte[] CHUNK = "&Chunk=".getBytes(StandardCharsets.UTF_8);

    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
    private static SSLContext tls;

    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;
    private final Map<String, String> emails = new ConcurrentHashMap<>();
    private final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    private final Set<String> heardOverTls = ConcurrentHashMap.newKeySet();

    private ServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secureServer.createContext("/", this::handle);
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static ServiceStub start() {
        try {
            ServiceStub stub = new ServiceStub();
            stub.server.start();
            stub.secureServer.start();
            daemon(stub::acceptTunnels);
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the service stand-in", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        } catch (IOException e) {
            throw new IllegalStateException("cannot trust the service stand-in", e);
        }
    }

    public String email(String requestId) {
        return requestId == null ? null : emails.get(requestId);
    }

    /** Whether a request for the given page (such as "ILMUE.aspx") came over TLS. */
    public boolean heardOverTls(String name) {
        return heardOverTls.contains(name);
    }

    /** A key and certificate for service.example, made once per JVM with the JDK's keytool. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            File store = File.createTempFile("servicestub", ".p12");
            try {
                store.delete();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "service", "-keyalg", "RSA", "-dname", "CN=service.example",
                        "-ext", "SAN=dns:service.example", "-validity", "2", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", String.valueOf(STORE_PASSWORD),
                        "-keypass", String.valueOf(STORE_PASSWORD))
                        .redirectErrorStream(true).start();
                readAll(keytool.getInputStream());
                keytool.waitFor();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, STORE_PASSWORD);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, STORE_PASSWORD);
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
                tls = context;
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException("cannot make the stand-in's certificate", e);
            } finally {
                store.delete();
            }
        }
        return tls;
    }

    /** Answers each CONNECT as a proxy does, then carries its bytes to and from the HTTPS server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> carry(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void carry(Socket client) {
        try (Socket from = client; Socket to = new Socket("127.0.0.1", secureServer.getAddress().getPort())) {
            InputStream in = from.getInputStream();
            // The CONNECT request's head ends at its first empty line.
            for (int breaks = 0, b; breaks < 4 && (b = in.read()) >= 0; )
                breaks = (b == '\r' || b == '\n') ? breaks + 1 : 0;
            from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = daemon(() -> pipe(to, from));
            pipe(from, to);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the client or the server went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            if (exchange instanceof HttpsExchange)
                heardOverTls.add(name);
            if (name.equalsIgnoreCase("ILMUE.aspx")) {
                Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
                String eml = q.get("EML"), id = q.get("RequestID");
                if (empty(eml) || empty(id)) {
                    reply(exchange, 200, "Bad request");
                } else {
                    emails.put(id, eml);
                    reply(exchange, 200, "OK");
                }
            } else if (name.equalsIgnoreCase("ILMBP.aspx")) {
                int at = indexOf(body, CHUNK);
                Map<String, String> f = form(new String(body, 0, at < 0 ? body.length : at, StandardCharsets.UTF_8));
                String id = f.get("RequestID"), db = f.get("DbName");
                if (at < 0 || empty(id) || empty(db)) {
                    reply(exchange, 200, "Bad request");
                } else {
                    byte[] chunk = new byte[body.length - at - CHUNK.length];
                    System.arraycopy(body, at + CHUNK.length, chunk, 0, chunk.length);
                    backups.put(id + "\n" + db, chunk);
                    reply(exchange, 200, "OK");
                }
            } else if (name.equalsIgnoreCase("ILMRP.aspx")) {
                Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
                String id = f.get("RequestID"), db = f.get("DbName");
                byte[] data = empty(id) || empty(db) ? null : backups.get(id + "\n" + db);
                if (data != null) reply(exchange, 200, data);
                else reply(exchange, 200, empty(id) || empty(db) ? "Bad request" : "No data");
            } else if (name.equalsIgnoreCase("ILMAC.aspx")) {
                reply(exchange, 200, "Refused");
            } else {
                reply(exchange, 404, "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Splits a=b&c=d; values are decoded only where a valid %xx occurs ('+' is kept as is). */
    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.putIfAbsent(pair.substring(0, eq), percentDecode(pair.substring(eq + 1).trim()));
        }
        return map;
    }

    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            int hi = i + 2 < b.length && b[i] == '%' ? Character.digit(b[i + 1], 16) : -1;
            int lo = hi < 0 ? -1 : Character.digit(b[i + 2], 16);
            if (lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
