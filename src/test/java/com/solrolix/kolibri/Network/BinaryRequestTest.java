/*
 * Starts a local HTTP server that answers one path with a fixed byte body and records the
 * Authorization header it receives. It then sends a BinaryRequest whose subclass adds that header
 * through a Volley queue bound to the Robolectric application. Volley hands the result to the main
 * looper, so the test polls while idling that looper. It then checks that the bytes and the header
 * arrived unchanged, and it stops the server in a finally block even when an assertion fails.
 */
package com.solrolix.kolibri.Network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BinaryRequestTest {

    @Test
    public void qrImageBytesArriveAsSentWithTheCallersHeaders() throws Exception {
        // The array holds a zero and bytes above 127, so any conversion of the body to text and
        // back would change it and fail the array comparison.
        byte[] png = new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xFF, 13, 10};
        AtomicReference<String> authorization = new AtomicReference<>();
        // Port 0 lets the system pick a free port, read back through getAddress; the backlog of 0
        // leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/remote-patient/subscribe/qrcode", exchange -> {
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(200, png.length);
            OutputStream body = exchange.getResponseBody();
            body.write(png);
            body.close();
        });
        server.start();
        try {
            AtomicReference<byte[]> received = new AtomicReference<>();
            // built as ActivityQr.getQrImage builds it
            BinaryRequest request = new BinaryRequest(Request.Method.GET,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/api/remote-patient/subscribe/qrcode",
                    received::set, error -> received.set(new byte[0])) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer tok");
                    return headers;
                }
            };
            // With caching off, Volley goes to the server each time rather than answering from its
            // disk cache, so the header is always recorded.
            request.setShouldCache(false);
            RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
            queue.add(request);
            // the response is delivered on the main looper
            long end = System.currentTimeMillis() + 10000;
            // Each pass sleeps 20 ms and runs whatever Volley has posted to the main looper, for
            // at most ten seconds.
            while (received.get() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The queue is stopped before asserting so its dispatcher threads don't outlive the
            // test.
            queue.stop();
            assertArrayEquals(png, received.get());
            assertEquals("Bearer tok", authorization.get());
        } finally {
            server.stop(0);
        }
    }
}
