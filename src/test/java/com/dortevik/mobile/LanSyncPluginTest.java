/*
 * Tests the LanSync plugin from both sides. Calls from the web layer go through Bridged, while a
 * peer is played by raw HTTP/1.1 over sockets to the port the plugin reports on start. Every test
 * starts the server with a code, a device name and a fixed host id, and stops it afterwards. A
 * peer's POST is queued until the web layer polls for it, and the peer then fetches whatever
 * result the web layer sets. The tests cover discovery, bundle and pairing exchanges, relayed
 * requests, and the server's edge responses.
 */
package com.dortevik.mobile;

import static com.dortevik.mobile.Bridged.call;
import static com.dortevik.mobile.Bridged.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The peer is played by plain HTTP on 127.0.0.1; surefire points the beacon at 127.0.0.1 too.
@RunWith(RobolectricTestRunner.class)
public class LanSyncPluginTest {
    /**
     * A host id of 32 lowercase hex digits. The pairing test expects its uppercase form to be
     * refused as a result id.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef";
    private MainActivity activity;
    private int port;

    @Before public void start() throws Exception {
        activity = Bridged.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Start answers with protocol 4 and echoes the code. The port it reports is kept for the
        // peer sockets below.
        JSONObject started = lan("start", "code", "4711", "name", "Tab|A", "hostId", ID);
        assertEquals(4, started.getInt("protocol"));
        assertEquals("4711", started.getString("code"));
        port = started.getInt("port");
    }

    @After public void stop() throws Exception {
        lan("stop");
    }

    private JSONObject lan(String method, Object... options) throws Exception {
        JSONObject answer = call(activity, "LanSync", method, options(options));
        // Returns the data on success and the error object otherwise, so a failure's "message" is
        // read through the same helper.
        return answer.getBoolean("success") ? answer.optJSONObject("data") : answer.getJSONObject("error");
    }

    /** Sends one raw request to the plugin's server, as a peer does, and returns the whole response. */
    private String peer(String method, String path, String body) throws Exception {
        // Opens a new connection for each request and reads until the server closes it. The
        // 5-second timeout turns a hang into a failure.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // Content-Length is the body's UTF-8 byte count, which can differ from its character
            // count.
            out.write((method + " " + path + " HTTP/1.1\r\nHost: x\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) response.write(b);
            return response.toString("UTF-8");
        }
    }

    private static String body(String response) {
        // Drops the status line and headers by cutting after the first blank line.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test public void discoverHearsTheBeacon() throws Exception {
        JSONArray devices = lan("discover", "ms", 2000).getJSONArray("devices");
        assertEquals(1, devices.length());
        JSONObject device = devices.getJSONObject(0);
        assertEquals(port, device.getInt("port"));
        // The advertised name is "Tab A" for the "Tab|A" given to start. The protocol is
        // advertised as the text "v4", while start returned the number 4.
        assertEquals("Tab A", device.getString("name"));
        assertEquals(ID, device.getString("hostId"));
        assertEquals("v4", device.getString("protocol"));
    }

    @Test public void exchangesBundles() throws Exception {
        lan("setBundle", "json", "{\"notes\":[1]}");
        assertEquals("{\"notes\":[1]}", body(peer("GET", "/v2/bundle", "")));
        assertTrue(peer("POST", "/v2/bundle?id=" + ID, "{\"b\":2}").startsWith("HTTP/1.1 200"));
        // A second POST with the same id, while the first still waits to be polled, is refused
        // with 409.
        assertTrue(peer("POST", "/v2/bundle?id=" + ID, "{\"b\":3}").startsWith("HTTP/1.1 409"));
        JSONObject applied = lan("pollApply");
        assertEquals(ID, applied.getString("id"));
        assertEquals("{\"b\":2}", applied.getString("json"));
        // Each bundle is handed out once, so a second poll returns data without "id".
        assertFalse(lan("pollApply").has("id"));
        // Before setResult, the result endpoint answers with an empty JSON object rather than an
        // error.
        assertEquals("{}", body(peer("GET", "/v2/result?id=" + ID, "")));
        lan("setResult", "id", ID, "json", "{\"merged\":true}");
        assertEquals("{\"merged\":true}", body(peer("GET", "/v2/result?id=" + ID, "")));
        // An id that already has a result is not taken again.
        assertTrue(peer("POST", "/v2/bundle?id=" + ID, "{}").startsWith("HTTP/1.1 409"));
        // A malformed id such as "XYZ" gets 404 from the server, and setResult refuses it too.
        assertTrue(peer("POST", "/v2/bundle?id=XYZ", "{}").startsWith("HTTP/1.1 404"));
        assertEquals("invalid result", lan("setResult", "id", "XYZ", "json", "{}").getString("message"));
    }

    @Test public void pairs() throws Exception {
        assertTrue(peer("POST", "/v3/pair?id=" + ID, "{\"pin\":1}").startsWith("HTTP/1.1 200"));
        // A confirmation is refused with 409 while the pair request is still waiting to be polled.
        assertTrue(peer("POST", "/v3/pair-confirm?id=" + ID, "{}").startsWith("HTTP/1.1 409"));
        JSONObject pair = lan("pollPair");
        assertEquals(ID, pair.getString("id"));
        assertEquals("{\"pin\":1}", pair.getString("json"));
        lan("setPairResult", "id", ID, "json", "{\"paired\":true}");
        assertEquals("{\"paired\":true}", body(peer("GET", "/v3/pair-result?id=" + ID, "")));
        // Once a result is there, a new pair request with that id is refused, a confirmation is not.
        assertTrue(peer("POST", "/v3/pair?id=" + ID, "{}").startsWith("HTTP/1.1 409"));
        assertTrue(peer("POST", "/v3/pair-confirm?id=" + ID, "{\"ok\":1}").startsWith("HTTP/1.1 200"));
        // A confirmation body is queued for pollPair the same way as the first request.
        assertEquals("{\"ok\":1}", lan("pollPair").getString("json"));
        assertEquals("invalid pair result", lan("setPairResult", "id", ID.toUpperCase(), "json", "{}").getString("message"));
    }

    @Test public void relaysRequests() throws Exception {
        lan("setBundle", "json", "{\"n\":1}");
        assertEquals("{\"n\":1}", lan("httpGet", "url", "http://127.0.0.1:" + port + "/v2/bundle").getString("text"));
        assertEquals("{\"ok\":true}", lan("httpPost", "url", "http://127.0.0.1:" + port + "/v2/bundle?id=" + ID, "body", "{}").getString("text"));
        // A non-2xx status fails httpGet with a message that carries the status code.
        assertEquals("GET 失败：HTTP 404", lan("httpGet", "url", "http://127.0.0.1:" + port + "/nope").getString("message"));
        // A response cut off in its body fails the relay, which then closes its connection to the peer.
        try (ServerSocket cutShort = new ServerSocket(0)) {
            // The peer sends a chunk header promising 0x64 = 100 bytes, sends only five, and then
            // shuts its output, so the relay sees the body end early.
            FutureTask<Integer> peerSide = new FutureTask<>(() -> {
                try (Socket socket = cutShort.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n{\"n\":".getBytes(StandardCharsets.UTF_8));
                    socket.shutdownOutput();
                    socket.setSoTimeout(5000);
                    InputStream in = socket.getInputStream();
                    while (in.read() >= 0) { } // the request, then the end of the stream once the relay closes
                    return 0;
                }
            });
            new Thread(peerSide).start();
            assertTrue(lan("httpGet", "url", "http://127.0.0.1:" + cutShort.getLocalPort() + "/").getString("message").startsWith("GET 失败"));
            // This returns only after the peer has read end of stream, meaning the relay closed
            // its socket. Otherwise the 5-second read timeout makes get() throw.
            peerSide.get();
        }
    }

    @Test public void answersServerEdges() throws Exception {
        String options = peer("OPTIONS", "/v2/bundle", "");
        assertTrue(options.startsWith("HTTP/1.1 204"));
        assertTrue(options.contains("Access-Control-Allow-Origin: https://localhost\r\n"));
        assertTrue(options.contains("Access-Control-Allow-Methods: GET,POST,OPTIONS\r\n"));
        assertTrue(peer("GET", "/v9/none", "").startsWith("HTTP/1.1 404"));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // 16777217 is one byte over 16 MiB. The server must answer 413 from the request head
            // alone, before any body is sent.
            socket.getOutputStream().write("POST /v2/bundle HTTP/1.1\r\nContent-Length: 16777217\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            byte[] head = new byte[12];
            // Reads exactly the twelve bytes of the status prefix, "HTTP/1.1 413".
            assertEquals(12, socket.getInputStream().readNBytes(head, 0, 12));
            assertEquals("HTTP/1.1 413", new String(head, StandardCharsets.UTF_8));
        }
        // After stop, connecting to the same port must fail with ConnectException.
        lan("stop");
        try (Socket socket = new Socket("127.0.0.1", port)) {
            throw new AssertionError("server still listening after stop");
        } catch (java.net.ConnectException expected) { }
    }
}
