package kolibri.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KolibriServerTest {
    private KolibriServer server;
    /**
     * Holds the HTTP status of the latest call; each call overwrites it.
     */
    private int code;

    @Before
    public void start() throws Exception {
        // The port given is 0, and requests go to server.url() rather than to a fixed port.
        server = new KolibriServer(0);
        server.start();
        KolibriServer.trustInThisJvm();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void registeredAccountLogsInAndItsTokenReadsItsRecords() throws Exception {
        String account = "{\"fullname\":\"Ann Lee\",\"username\":\"ann@example.org\",\"password\":\"secret1\"}";
        call("POST", "/api/register", null, null, account);
        assertEquals(201, code);
        // The identical registration a second time gives 409, so a username can be registered only
        // once.
        call("POST", "/api/register", null, null, account);
        assertEquals(409, code);

        call("POST", "/api/login", null, null, "{\"username\":\"ann@example.org\",\"password\":\"wrong\"}");
        assertEquals(401, code);
        JSONObject login = call("POST", "/api/login", null, null, "{\"username\":\"ann@example.org\",\"password\":\"secret1\"}");
        assertEquals("OK", login.getString("_status"));
        // A self-registered account has user_type 0, while addUser in the next test passes 3
        // explicitly.
        assertEquals(0, login.getInt("user_type"));

        String token = login.getString("token");
        JSONObject user = call("GET", "/api/user/" + login.getString("user_id"), token, null, null);
        assertEquals("Ann Lee", user.getString("full_name"));
        // The login response carries the same _etag as the user record it names.
        assertEquals(login.getString("_etag"), user.getString("_etag"));
        // The same path with a token the server did not issue gives 401.
        call("GET", "/api/user/" + login.getString("user_id"), "not-a-token", null, null);
        assertEquals(401, code);
    }

    @Test
    public void patchNeedsTheCurrentEtag() throws Exception {
        // An account can be seeded directly, with no registration call.
        server.addUser("doc@example.org", "secret1", 3, "Dr Who", null);
        String token = call("POST", "/api/login", null, null, "{\"username\":\"doc@example.org\",\"password\":\"secret1\"}").getString("token");
        JSONObject settings = call("GET", "/api/system_settings/", token, null, null).getJSONArray("_items").getJSONObject(0);
        String url = "/api/system_settings/" + settings.getInt("id");

        call("PATCH", url, token, "stale", "{\"currency\":\"EUR\"}");
        // A stale If-Match gives 412. Only the _etag just read by the GET lets the PATCH through
        // with 200, and the new currency then shows on the next GET.
        assertEquals(412, code);
        call("PATCH", url, token, settings.getString("_etag"), "{\"currency\":\"EUR\"}");
        assertEquals(200, code);
        assertEquals("EUR", call("GET", url, token, null, null).getString("currency"));

        // the app's URLs carry raw braces
        JSONObject plan = call("GET", "/api/user_tarification_plan?embedded={%22plan%22:1}", token, null, null);
        assertEquals("Basic", plan.getJSONArray("_items").getJSONObject(0).getJSONObject("plan").getString("name"));
        // days_left must be positive for the seeded Basic plan.
        assertTrue(plan.getJSONArray("_items").getJSONObject(0).getInt("days_left") > 0);
    }

    /**
     * Sends one request and returns the response body parsed as a JSON object; a body that is not
     * a JSON object makes JSONObject throw. PATCH goes out as POST with X-HTTP-Method-Override,
     * because HttpURLConnection.setRequestMethod throws ProtocolException for PATCH.
     */
    private JSONObject call(String method, String path, String token, String ifMatch, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(server.url() + path).openConnection();
        if (method.equals("PATCH")) {
            c.setRequestMethod("POST");
            c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            c.setRequestMethod(method);
        }
        // A null token, If-Match or body simply leaves that part out of the request.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (ifMatch != null) c.setRequestProperty("If-Match", ifMatch);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The status is stored before the body is read, so it is kept even if parsing the body
        // throws.
        code = c.getResponseCode();
        // getInputStream throws for 4xx and 5xx statuses, so those bodies are read from
        // getErrorStream instead; in both cases the body must be JSON.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
