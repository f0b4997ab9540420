/*
 * Stand-in for the app's server, which can't be had. It serves, over HTTPS on 127.0.0.1 only, the
 * endpoints that the app's jobs call, and does the real work: accounts are made by POST
 * /api/register (or seeded with addUser), POST /api/login issues a Bearer token, and every other
 * resource is an Eve-like document store (see Store) scoped to the account: GET list / GET item /
 * POST / PATCH and DELETE with If-Match (428 when missing, 412 on mismatch). GET
 * /api/sse_notification?channel=X keeps a text/event-stream open and sends what publish() puts on
 * that channel.
 *
 * The certificate is self-signed and made once per JVM (SAN 127.0.0.1 and localhost);
 * trustInThisJvm() makes HttpsURLConnection (Volley's HurlStack) trust it.
 *
 * It reads HTTP itself over an SSLServerSocket instead of using com.sun.net.httpserver: the JDK's
 * HttpURLConnection sends the app's URLs as they are (with raw '{', '}' in projection= and
 * embedded=), and the JDK's server refuses those request lines with 400.
 *
 * Later screens add their endpoints with route(), declare their resources on store, and publish
 * their server-sent events with publish().
 */
package kolibri.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import static kolibri.server.Store.json;

public final class KolibriServer {
    /** One account; id is its user _id (its medical_staff _id for type 4), owner the user whose documents it sees. */
    public static final class Account {
        public final String email;
        public String password;
        public int type;
        public int id;
        public int owner;
        /** Set by POST /api/password-reset: the token the reset mail would carry. */
        public String resetToken;

        Account(String email, String password, int type) {
            this.email = email;
            this.password = password;
            this.type = type;
        }
    }

    public static final class Request {
        public String method;
        public String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public String body;
        public Account account;
    }

    public static final class Reply {
        public final int code;
        public final String contentType;
        public final byte[] body;

        public Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public interface Handler {
        Reply handle(Request request, Matcher path) throws Exception;
    }

    private static final Pattern RESOURCE = Pattern.compile("/api/([a-z_]+)(?:/(\\d+))?/?");
    private static SSLContext ssl;
    private static X509Certificate certificate;

    public final Store store = new Store();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<Object[]> routes = new ArrayList<>();
    private final Map<BlockingQueue<String>, String> subscribers = new ConcurrentHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final ServerSocket serverSocket;

    /** Binds 127.0.0.1 at the given port (0: any free one); start() begins serving. */
    public KolibriServer(int port) throws Exception {
        serverSocket = context().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        store.declare("user", "medical_staff", "patient", "remote_patient", "system_settings", "additional_information",
                "user_tarification_plan", "plan", "country", "currency");
        for (String country : new String[]{"United States", "Spain", "China"}) store.insert("country", json("name", country));
        store.insert("currency", json("name", "usd", "rates", "1.0"));
        store.insert("currency", json("name", "eur", "rates", "0.92"));
        store.insert("currency", json("name", "cny", "rates", "7.1"));
        store.insert("plan", json("name", "Basic", "test_price", "1.00", "price_per_self_patient", "5.00", "price_per_staff", "10.00", "days", 365));
        route("GET", "/", (r, m) -> reply(200, json("_status", "OK")));
        route("POST", "/api/login", (r, m) -> login(new JSONObject(r.body)));
        route("POST", "/api/register", (r, m) -> register(new JSONObject(r.body)));
        route("POST", "/api/password-reset", (r, m) -> passwordReset(new JSONObject(r.body)));
        AccountRoutes.install(this);
        PatientRoutes.install(this);
        StaffRoutes.install(this);
        RemoteRoutes.install(this);
        ResultRoutes.install(this);
        MeasurementRoutes.install(this);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The app's KolibriApp.domain for this server. */
    public String url() {
        return "https://127.0.0.1:" + port();
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    open.add(socket);
                    Thread worker = new Thread(() -> serve(socket), "KolibriServer " + socket.getPort());
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "KolibriServer " + port());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Socket socket : open) socket.close();
        subscribers.keySet().forEach(queue -> queue.add(":\n\n")); // the event streams see the server closed and end
    }

    /** Adds an endpoint, tried before the resources /api/NAME[/ID]; a handler's null passes the request on. */
    public synchronized void route(String method, String pathRegex, Handler handler) {
        routes.add(new Object[]{method, Pattern.compile(pathRegex), handler});
    }

    /** How many streams of the channel are open. */
    public int listeners(String channel) {
        return (int) subscribers.values().stream().filter(channel::equals).count();
    }

    /** Sends "event: NAME\ndata: JSON\n\n" to every open stream of the channel. */
    public void publish(String channel, String event, JSONObject data) {
        subscribers.forEach((queue, c) -> {
            if (c.equals(channel)) queue.add("event: " + event + "\ndata: " + data + "\n\n");
        });
    }

    /** Makes an account with the documents the login chain reads: for types 0, 2 and 3 a user, its
     *  self patient and system settings (2 and 3 also a tariff plan, 3 the doctor's additional
     *  information); for type 4 a medical_staff record of the given doctor. */
    public synchronized Account addUser(String email, String password, int type, String fullName, Account doctor) throws JSONException {
        Account a = new Account(email.toLowerCase(Locale.ROOT), password, type);
        if (type == 4) {
            a.owner = doctor.owner;
            a.id = store.insert("medical_staff", json("full_name", fullName, "login_email", a.email, "sex", JSONObject.NULL,
                    "phone", "", "test_units", "mmol", "language", "en", "block", false, "failed_tests", 0, "free_patients", 0,
                    "free_tests", 0, "free_tests_left", 0, "bonus_measurement", 0, "bonus_patient", 0, "successful_test", 0,
                    "_user_id", a.owner)).getInt("_id");
        } else {
            a.id = a.owner = store.nextId("user");
            int self = store.insert("patient", json("full_name", fullName, "sex", JSONObject.NULL, "_user_id", a.id)).getInt("_id");
            store.insert("user", json("full_name", fullName, "login_email", a.email, "user_type", type, "activated", type != 0,
                    "block", false, "balance", "0.00", "failed_tests", 0, "successful_test", 0, "unviewed_measurements", 0,
                    "free_patients", 5, "free_patients_left", 5, "free_staff", 2, "free_staff_left", 2, "free_tests", 10,
                    "free_tests_left", 10, "bonus_measurement", 0, "bonus_patient", 0, "bonus_staff", 0,
                    "_self_patient", self, "_user_id", a.id));
            store.insert("system_settings", json("country", 1, "currency", "USD", "language", "en", "test_units", "mmol", "_user_id", a.id));
            if (type == 2 || type == 3) {
                store.insert("user_tarification_plan", json("plan", 1, "activation_date", Store.date(System.currentTimeMillis()),
                        "bonus_measurement", 0, "bonus_patient", 0, "bonus_staff", 0, "_user_id", a.id));
            }
            if (type == 3) {
                store.insert("additional_information", json("clinic_address", "", "clinic_name", "", "clinic_phone", "",
                        "doctor_category", "", "doctor_phone", "", "doctor_science_degree", "", "doctor_specialization", "", "_user_id", a.id));
            }
        }
        accounts.put(a.email, a);
        return a;
    }

    private Reply login(JSONObject body) throws JSONException {
        Account a = accounts.get(body.optString("username").toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(body.optString("password"))) return error(401, "Please provide proper credentials");
        String token = newToken();
        tokens.put(token, a);
        JSONObject record = store.get(a.type == 4 ? "medical_staff" : "user", a.id);
        return reply(200, json("_status", "OK", "token", token, "user_id", String.valueOf(a.id), "user_type", a.type,
                "_etag", record.getString("_etag")));
    }

    private Reply register(JSONObject body) throws JSONException {
        String email = body.optString("username");
        if (!email.contains("@") || body.optString("password").isEmpty()) return error(422, "username and password are required");
        if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) return error(409, "username is already in use");
        addUser(email, body.getString("password"), 0, body.optString("fullname"), null);
        return reply(201, json("_status", "OK"));
    }

    private Reply passwordReset(JSONObject body) throws JSONException {
        Account a = accounts.get(body.optString("username").toLowerCase(Locale.ROOT));
        if (a == null) return error(401, "no such user");
        a.resetToken = newToken();
        return reply(200, json("_status", "OK"));
    }

    private Reply resource(Request r, String name, Integer id) throws JSONException {
        Account a = r.account;
        if (a == null) return error(401, "Please provide proper credentials");
        if (!store.has(name)) return error(404, "The requested URL was not found on the server");
        JSONObject doc = id == null ? null : store.get(name, id);
        if (id != null && (doc == null || doc.optBoolean("_deleted") || !visible(a, name, doc))) return error(404, "Not found");
        if (r.method.equals("GET") && id == null) {
            List<JSONObject> docs = new ArrayList<>();
            for (JSONObject d : store.all(name)) if (!d.optBoolean("_deleted") && visible(a, name, d)) docs.add(view(name, d));
            return reply(200, store.list(docs, r.query));
        }
        if (r.method.equals("GET")) return reply(200, store.shape(view(name, doc), r.query));
        if (r.method.equals("POST") && id == null) {
            doc = store.insert(name, new JSONObject(r.body).put("_user_id", a.owner));
            return reply(201, new JSONObject(doc, new String[]{"_id", "_etag", "_created", "_updated"}).put("_status", "OK"));
        }
        if (id == null || !(r.method.equals("PATCH") || r.method.equals("DELETE"))) return error(405, "The method is not allowed for the requested URL");
        String ifMatch = r.headers.get("if-match");
        if (ifMatch == null) return error(428, "To edit a document its etag must be provided using the If-Match header");
        if (!ifMatch.equals(doc.getString("_etag"))) return error(412, "Client and server etags don't match");
        if (r.method.equals("DELETE")) {
            store.update(doc, json("_deleted", true));
            return new Reply(204, "application/json", new byte[0]);
        }
        store.update(doc, new JSONObject(r.body));
        return reply(200, new JSONObject(doc, new String[]{"_id", "_etag", "_created", "_updated"}).put("_status", "OK"));
    }

    /** An account sees the documents of its owner and those of nobody (countries, currencies, plans);
     *  a staff account sees only its own medical_staff record; a doctor also his remote patients' measurements. */
    private boolean visible(Account a, String name, JSONObject doc) {
        if (a.type == 4 && name.equals("medical_staff")) return doc.optInt("_id") == a.id;
        return !doc.has("_user_id") || doc.optInt("_user_id") == a.owner || RemoteRoutes.shared(store, a.owner, name, doc);
    }

    /** A copy with the fields that the real server computes: counters (the owner's patients but its
     *  self patient, its staff) on user and staff records, sex on user records (the self patient's),
     *  id on system settings and additional information, days_left on tariff plans, a patient's unset fields, age and responsible. */
    private JSONObject view(String name, JSONObject doc) throws JSONException {
        JSONObject v = new JSONObject(doc.toString());
        int owner = doc.optInt("_user_id");
        JSONObject ownerUser = store.get("user", owner);
        int self = ownerUser == null ? 0 : ownerUser.optInt("_self_patient");
        if (name.equals("user") || name.equals("medical_staff")) {
            v.put("exist_patient", store.count("patient", p -> p.optInt("_user_id") == owner && p.optInt("_id") != self));
            v.put("exist_staff", store.count("medical_staff", s -> s.optInt("_user_id") == owner));
        }
        if (name.equals("user")) {
            JSONObject patient = store.get("patient", self);
            v.put("sex", patient == null ? JSONObject.NULL : patient.opt("sex"));
        }
        if (name.equals("system_settings") || name.equals("additional_information")) v.put("id", doc.get("_id"));
        if (name.equals("patient")) PatientRoutes.complete(store, v);
        if (name.equals("user_tarification_plan")) {
            long end = Store.time(doc.getString("activation_date")) + store.get("plan", doc.getInt("plan")).getLong("days") * 86400000L;
            v.put("days_left", (int) Math.ceil((end - System.currentTimeMillis()) / 86400000.0));
        }
        return v;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = readLine(in).split(" ");
            Request r = new Request();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            // Eve's override header: the JDK's HttpURLConnection refuses the method PATCH
            r.method = r.headers.getOrDefault("x-http-method-override", line[0]);
            r.body = new String(in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            int q = line[1].indexOf('?');
            r.path = URLDecoder.decode(q < 0 ? line[1] : line[1].substring(0, q), StandardCharsets.UTF_8);
            if (q >= 0) {
                for (String pair : line[1].substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) r.query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String auth = r.headers.getOrDefault("authorization", "");
            OutputStream out = s.getOutputStream();
            Reply reply;
            synchronized (this) {
                r.account = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
                reply = r.method.equals("GET") && r.path.equals("/api/sse_notification") ? null : dispatch(r);
            }
            if (reply == null) {
                stream(r, out);
            } else {
                write(out, reply);
            }
        } catch (Exception e) {
            // the client went away, or stop() closed the socket
        } finally {
            open.remove(socket);
        }
    }

    private Reply dispatch(Request r) throws Exception {
        try {
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[1]).matcher(r.path);
                Reply reply = route[0].equals(r.method) && m.matches() ? ((Handler) route[2]).handle(r, m) : null;
                if (reply != null) return reply;
            }
            Matcher m = RESOURCE.matcher(r.path);
            if (m.matches()) return resource(r, m.group(1), m.group(2) == null ? null : Integer.valueOf(m.group(2)));
            return error(404, "The requested URL was not found on the server");
        } catch (JSONException | NumberFormatException e) {
            return error(400, e.getMessage());
        }
    }

    private void stream(Request r, OutputStream out) throws Exception {
        if (r.account == null) {
            write(out, error(401, "Please provide proper credentials"));
            return;
        }
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        subscribers.put(queue, r.query.getOrDefault("channel", ""));
        try {
            out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (!serverSocket.isClosed()) {
                String event = queue.poll(15, TimeUnit.SECONDS);
                out.write((event != null ? event : ":\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } finally {
            subscribers.remove(queue);
        }
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        out.write(("HTTP/1.1 " + reply.code + (reply.code < 400 ? " OK" : " Error") + "\r\nContent-Type: " + reply.contentType
                + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(reply.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    public static Reply reply(int code, JSONObject body) {
        return new Reply(code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Eve's error body, with "message" also at the top, where the app's trimMessage looks. */
    public static Reply error(int code, String message) throws JSONException {
        return reply(code, json("_status", "ERR", "message", message, "_error", json("code", code, "message", message)));
    }

    private static String newToken() {
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    /** The self-signed certificate's SSL context, made once per JVM. */
    private static synchronized SSLContext context() throws Exception {
        if (ssl == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=127.0.0.1");
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 86400000L), new Date(now + 3650 * 86400000L), name, keys.getPublic());
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                    new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
            // the JDK's own providers: the app puts SpongyCastle in as "BC" at position 1
            certificate = new JcaX509CertificateConverter().setProvider("SUN").getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(keys.getPrivate())));
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[]{certificate});
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(store, new char[0]);
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(store);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        }
        return ssl;
    }

    /** Makes this JVM's HTTPS clients (HttpsURLConnection, hence Volley and the EventSource
     *  stand-in) trust the server's certificate, and only it. */
    public static void trustInThisJvm() throws Exception {
        SSLContext.setDefault(context());
        HttpsURLConnection.setDefaultSSLSocketFactory(context().getSocketFactory());
    }

    /** The certificate in PEM, for a client in another JVM (keytool -importcert). */
    public static String certificatePem() throws Exception {
        context();
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    /** Args: [port] [--user email:password:type[:doctor email]]... [--cert file.pem] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 0;
        KolibriServer server = new KolibriServer(port);
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--user")) {
                String[] u = args[++i].split(":");
                server.addUser(u[0], u[1], Integer.parseInt(u[2]), u[0].substring(0, u[0].indexOf('@')), u.length > 3 ? server.accounts.get(u[3]) : null);
            } else if (args[i].equals("--cert")) {
                try (FileWriter pem = new FileWriter(args[++i])) {
                    pem.write(certificatePem());
                }
            }
        }
        server.start();
        System.out.println("Stand-in server on " + server.url());
        Thread.currentThread().join();
    }
}
