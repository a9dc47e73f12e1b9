// Stand-in for the messaging SDK's server (and its analytics and public-address services), which can't
// be had here. A small working replacement for the endpoints the SDK calls, served over HTTPS on this
// machine with a certificate made when it starts (keytool, into a temporary folder). It checks each
// request's HMAC-SHA256 signature with the key the client signs with (the app's private key, or the
// workspace's), refuses a bad one (HTTP 403), keeps its state in memory starting from seed.xml, and
// answers in the XML the SDK's parsers read.
package standins.messaging;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessagingServer {

    /** Paths: the SDK's REST endpoints, the analytics events and the public-address lookup. */
    public static final String REST = "/rest/message/", EVENTS = "/events/", PUBLIC_IP = "/content/ip/";
    private static final char[] PASSWORD = "standin".toCharArray();

    public static final class Device {
        public String pushToken;
        public String userId;
        public String pendingPhone;
        public String smsCode;
        final Set<String> delivered = new LinkedHashSet<>();
    }

    public static final class Workspace {
        public final String clientId, key, name, callbackUrl;
        public final Set<String> members = new LinkedHashSet<>();
        final List<Map<String, String>> messages = new ArrayList<>();
        final List<Map<String, String>> geoFences = new ArrayList<>();
        final List<Map<String, String>> beacons = new ArrayList<>();

        Workspace(Element e) {
            clientId = e.getAttribute("clientId");
            key = e.getAttribute("key");
            name = e.getAttribute("name");
            callbackUrl = e.getAttribute("callbackUrl");
        }
    }

    private final HttpsServer https;
    private final SSLContext sslContext;
    private String appName, appPublicKey, appPrivateKey;
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final Map<String, Workspace> workspaces = new LinkedHashMap<>();
    /** What the server was told: region events, responses, analytics events (each a decoded path or query). */
    public final List<String> regionEvents = new CopyOnWriteArrayList<>(), responses = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> analyticsEvents = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public MessagingServer() throws Exception {
        File dir = Files.createTempDirectory("messaging-standin").toFile();
        File keystore = new File(dir, "localhost.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", new String(PASSWORD),
                "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        keystore.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", this::handle);
        reset();
        https.start();
    }

    /** A client context that trusts this server's certificate (and only it). */
    public SSLContext clientContext() {
        return sslContext;
    }

    public String baseUrl() {
        return "https://localhost:" + https.getAddress().getPort();
    }

    public String restUrl() {
        return baseUrl() + REST;
    }

    public String appName() {
        return appName;
    }

    public String appPublicKey() {
        return appPublicKey;
    }

    public String appPrivateKey() {
        return appPrivateKey;
    }

    public void stop() {
        https.stop(0);
    }

    /** Back to the seed: no devices, no members, nothing delivered or recorded. */
    public synchronized void reset() throws Exception {
        devices.clear();
        workspaces.clear();
        regionEvents.clear();
        responses.clear();
        analyticsEvents.clear();
        Document seed;
        try (InputStream in = MessagingServer.class.getResourceAsStream("seed.xml")) {
            seed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element app = (Element) seed.getElementsByTagName("app").item(0);
        appName = app.getAttribute("name");
        appPublicKey = app.getAttribute("publicKey");
        appPrivateKey = app.getAttribute("privateKey");
        NodeList list = seed.getElementsByTagName("workspace");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            Workspace ws = new Workspace(e);
            collect(e, "message", ws.messages);
            collect(e, "geoFence", ws.geoFences);
            collect(e, "beacon", ws.beacons);
            workspaces.put(ws.clientId, ws);
        }
    }

    private static void collect(Element parent, String tag, List<Map<String, String>> into) {
        NodeList list = parent.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            Map<String, String> fields = new LinkedHashMap<>();
            for (int a = 0; a < e.getAttributes().getLength(); a++)
                fields.put(e.getAttributes().item(a).getNodeName(), e.getAttributes().item(a).getNodeValue());
            if (!e.getTextContent().trim().isEmpty())
                fields.put("text", e.getTextContent().trim());
            into.add(fields);
        }
    }

    /** The SMS code the server sent to a number (as the phone would receive it), or null. */
    public synchronized String smsCodeFor(String phone) {
        for (Device d : devices.values())
            if (phone.equals(d.pendingPhone))
                return d.smsCode;
        return null;
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.startsWith(REST)) {
                    List<String> segments = new ArrayList<>(Arrays.asList(path.substring(REST.length()).split("/", -1)));
                    body = rest(segments.remove(0), segments);
                } else if (path.equals(EVENTS)) {
                    analyticsEvents.add(query(exchange.getRequestURI().getRawQuery()));
                    body = "OK";
                } else if (path.equals(PUBLIC_IP)) {
                    body = exchange.getRemoteAddress().getAddress().getHostAddress() + "\n";
                } else {
                    body = null;
                }
            }
            if (body == null) {
                status = 404;
                body = "not found";
            }
        } catch (SecurityException e) {
            status = 403;
            body = e.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            body = String.valueOf(e);
        }
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return fields;
    }

    /**
     * segments = the signed path's parts, then the signature. The key id is the part before the
     * timestamp: the app's public key for app calls, a workspace's for workspace calls.
     */
    private String rest(String endpoint, List<String> segments) {
        if (segments.size() < 3)
            return null;
        String signature = segments.remove(segments.size() - 1);
        String keyId = segments.get(segments.size() - 2);
        boolean appCall = Arrays.asList("androidReg", "registerUser", "activatePhone", "getWorkspaces", "getPendingMessages").contains(endpoint);
        Workspace ws = appCall ? null : workspaces.get(keyId);
        String secret = appCall ? (keyId.equals(appPublicKey) ? appPrivateKey : null) : ws == null ? null : ws.key;
        if (secret == null || !sign(String.join("/", segments), secret).equals(signature))
            throw new SecurityException("bad signature");
        String[] s = segments.toArray(new String[0]);
        switch (endpoint) {
            case "androidReg": // deviceId/appName/pushToken/pk/ts
                if (!s[1].equals(appName))
                    return result(false);
                device(s[0]).pushToken = s[2];
                return result(true);
            case "registerUser": { // deviceId/appName/ANDROID/userIdOrPhone/needsValidation/pk/ts
                Device d = device(s[0]);
                if (!s[1].equals(appName) || s[3].isEmpty())
                    return result(false);
                if (Boolean.parseBoolean(s[4])) {
                    d.pendingPhone = s[3];
                    d.smsCode = String.format("%06d", random.nextInt(1000000));
                } else {
                    d.userId = s[3];
                }
                return result(true);
            }
            case "activatePhone": { // deviceId/appName/ANDROID/code/pk/ts
                Device d = devices.get(s[0]);
                if (d == null || d.pendingPhone == null || !s[3].equals(d.smsCode))
                    return result(false);
                d.userId = d.pendingPhone;
                d.pendingPhone = d.smsCode = null;
                return result(true);
            }
            case "getWorkspaces": { // appName/ANDROID/[subscribed=true&]userid=<id>/pk/ts
                Map<String, String> q = query(s[2]);
                String user = q.getOrDefault("userid", "");
                boolean onlySubscribed = "true".equals(q.get("subscribed"));
                StringBuilder xml = new StringBuilder("<workspaces>");
                for (Workspace w : workspaces.values()) {
                    boolean member = !user.isEmpty() && w.members.contains(user);
                    if (!onlySubscribed || member)
                        xml.append("<workspace>").append(tag("clientId", w.clientId)).append(tag("publicKey", w.key))
                                .append(tag("name", w.name)).append(tag("subscribed", String.valueOf(member)))
                                .append(tag("callbackUrl", w.callbackUrl)).append("</workspace>");
                }
                return xml.append("</workspaces>").toString();
            }
            case "joinWorkspace": // appName/ANDROID/userId/wpk/ts
                return result(!s[2].isEmpty() && ws.members.add(s[2]));
            case "detachWorkspace":
                return result(ws.members.remove(s[2]));
            case "getPendingMessages": { // deviceId/appName/ANDROID/pk/ts
                Device d = devices.get(s[0]);
                StringBuilder xml = new StringBuilder("<messages>");
                if (d != null && d.userId != null)
                    for (Workspace w : workspaces.values())
                        if (w.members.contains(d.userId))
                            for (Map<String, String> m : w.messages)
                                if (!"true".equals(m.get("geoPush")) && d.delivered.add(w.clientId + "/" + m.get("id")))
                                    xml.append(message(w, m, d.userId));
                return xml.append("</messages>").toString();
            }
            case "getMessage": // messageId/wpk/ts
                for (Map<String, String> m : ws.messages)
                    if (m.get("id").equals(s[0]))
                        return message(ws, m, "");
                return null;
            case "sendResponse": { // safeBase64(text)/userId/appName/ANDROID/wpk/ts
                if (s[1].isEmpty())
                    return result(false);
                String text = new String(Base64.getMimeDecoder().decode(s[0].replace('-', '+').replace('_', '/').replace('*', '=')), StandardCharsets.UTF_8);
                responses.add(ws.clientId + "/" + s[1] + ": " + text);
                return result(true);
            }
            case "getGeoFences": // appName/wpk/ts
                return list("geoFences", "geoFence", ws, ws.geoFences);
            case "getBeacons":
                return list("BeaconRegions", "beacon", ws, ws.beacons);
            case "notifyRegionEvent": { // regionId/deviceId/ENTER|EXIT/ts/lat/lon/type/appName/ANDROID/wpk/ts
                boolean known = false;
                for (Map<String, String> r : ws.geoFences) known |= r.get("regionId").equals(s[0]);
                for (Map<String, String> r : ws.beacons) known |= r.get("regionId").equals(s[0]);
                if (known)
                    regionEvents.add(s[6] + " " + s[2] + " " + s[0] + " at " + s[4] + "," + s[5] + " (" + ws.clientId + ")");
                return result(known);
            }
            default:
                return null;
        }
    }

    private Device device(String deviceId) {
        return devices.computeIfAbsent(deviceId, k -> new Device());
    }

    private String list(String root, String item, Workspace ws, List<Map<String, String>> regions) {
        StringBuilder xml = new StringBuilder("<").append(root).append(">");
        for (Map<String, String> r : regions) {
            xml.append("<").append(item).append(">").append(tag("clientId", ws.clientId)).append(tag("appName", appName))
                    .append(tag("activated", "true"));
            for (Map.Entry<String, String> f : r.entrySet())
                xml.append(tag(f.getKey(), f.getValue()));
            xml.append("</").append(item).append(">");
        }
        return xml.append("</").append(root).append(">").toString();
    }

    private String message(Workspace ws, Map<String, String> m, String to) {
        StringBuilder xml = new StringBuilder("<message>").append(tag("clientId", ws.clientId)).append(tag("appName", appName))
                .append(tag("platform", "ANDROID")).append(tag("to", to)).append(tag("from", ws.name));
        for (Map.Entry<String, String> f : m.entrySet()) {
            if (f.getKey().equals("geoPush"))
                continue;
            String value = f.getKey().equals("metaData")
                    ? Base64.getEncoder().encodeToString(f.getValue().getBytes(StandardCharsets.UTF_8)).replace('+', '-').replace('/', '_').replace('=', '*')
                    : f.getValue();
            xml.append(tag(f.getKey(), value));
        }
        return xml.append("</message>").toString();
    }

    private static String result(boolean ok) {
        return "<response><result>" + ok + "</result></response>";
    }

    private static String tag(String name, String value) {
        String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    /** HMAC-SHA256 of the signed path, in lowercase hex, as the SDK signs it. */
    public static String sign(String text, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
