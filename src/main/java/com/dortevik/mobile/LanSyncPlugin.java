/*
 * Runs a LAN sync service for the JS layer. start opens an HTTP server on a free port and a thread
 * that broadcasts that port, the device name and the host id over UDP; discover listens on the
 * beacon port to collect other devices' beacons. handle parses each request on its own thread:
 * POSTed bundles and pair requests wait in single pending slots that pollApply and pollPair empty,
 * and replies stored by setResult and setPairResult are served back by id. stopAll bumps a
 * generation counter so old loops exit, and httpGet and httpPost relay plain requests.
 */
package com.dortevik.mobile;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

// 局域网同步：
//   UDP 广播发现（WOCO|v4|端口|名称|hostId）+ 本机 HTTP 服务（/v2/bundle 取/交、/v2/result 供、
//   /v3/pair 与 /v3/pair-confirm 收配对请求、/v3/pair-result 供配对结果）+ 轻量请求中转（httpGet/httpPost）。
@CapacitorPlugin(name = "LanSync")
public class LanSyncPlugin extends Plugin {
  /**
   * Fixed UDP port that beacons are sent to and that discover binds; the HTTP port is ephemeral
   * and travels inside the beacon payload.
   */
  private static final int BEACON_PORT = 8790;
  private volatile boolean running = false;
  /**
   * Each loop captures this value when it starts and exits once it changes, so an old loop stops
   * even after a restart sets running back to true.
   */
  private volatile long generation = 0;
  /**
   * code is only echoed in start's result; devName and hostId are baked into the beacon payload.
   */
  private volatile String code = "", devName = "", hostId = "";
  private volatile String bundle = "{}";
  /**
   * One-slot mailbox: POST /v2/bundle fills it only while it is empty and pollApply drains it;
   * both sides lock this plugin instance.
   */
  private volatile String pendingApply = null, pendingId = null;
  /**
   * Same one-slot mailbox for /v3/pair and /v3/pair-confirm, drained by pollPair.
   */
  private volatile String pendingPair = null, pendingPairId = null;
  /**
   * Served by id on GET /v2/result; setResult clears the whole map at 32 entries, so older ids can
   * vanish before they are fetched.
   */
  private final Map<String, String> results = new ConcurrentHashMap<>();
  private final Map<String, String> pairResults = new ConcurrentHashMap<>(); // 配对结果回传（/v3/pair-result）
  private ServerSocket server; private int port = 0; private DatagramSocket beaconSock;
  private Thread serverThread, beaconThread;

  /**
   * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled;
   * null becomes an empty string.
   */
  private static String esc(String s) { return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\""); }

  /**
   * Sends exactly one response per connection and then closes it; any exception closes the socket
   * without a reply.
   */
  private void handle(Socket s) {
    try {
      // A silent client times out after 20 seconds; the exception is caught below and the socket
      // is closed.
      s.setSoTimeout(20000);
      InputStream in = s.getInputStream();
      ByteArrayOutputStream h = new ByteArrayOutputStream();
      // 读请求头，直到 \r\n\r\n 或超过 64KB
      int a = 0, b = 0, c = 0, ch;
      while ((ch = in.read()) >= 0) {
        h.write(ch);
        // a, b and c hold the last three bytes, newest first, so this stops on CR LF CR LF. After
        // reading \r\n\r the state is a=13, b=10, c=13, and the next \n ends the header.
        if (ch == 10 && a == 13 && b == 10 && c == 13) break;
        c = b; b = a; a = ch;
        // Headers over 64KB are parsed truncated, and any unread header bytes would then be read
        // as body.
        if (h.size() > 65536) break;
      }
      String head = new String(h.toByteArray(), StandardCharsets.UTF_8);
      String[] lines = head.split("\r\n");
      if (lines.length == 0) { s.close(); return; }
      // The request line "METHOD target VERSION" splits on spaces; the target may carry a query
      // after '?'.
      String[] first = lines[0].split(" ");
      if (first.length < 2) { s.close(); return; }
      String method = first[0], fullPath = first[1], path = fullPath, query = "";
      int qi = fullPath.indexOf('?');
      if (qi >= 0) { path = fullPath.substring(0, qi); query = fullPath.substring(qi + 1); }
      int contentLength = 0;
      for (int i = 1; i < lines.length; i++) {
        String ln = lines[i]; int cix = ln.indexOf(':');
        if (cix > 0 && ln.substring(0, cix).trim().equalsIgnoreCase("Content-Length")) {
          // A malformed value is ignored and leaves the previous length (0 if none); with several
          // Content-Length headers the last valid one wins.
          try { contentLength = Integer.parseInt(ln.substring(cix + 1).trim()); } catch (Exception e) {}
        }
      }
      // Oversized or negative lengths get 413, which respond labels " Error".
      if (contentLength < 0 || contentLength > 16 * 1024 * 1024) { respond(s, 413, "text/plain", "too large"); s.close(); return; }
      byte[] body = new byte[0];
      if (contentLength > 0) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int got, left = contentLength;
        // Stops after contentLength bytes or at end of stream; a short body is kept as it is, not
        // rejected.
        while (left > 0 && (got = in.read(buf, 0, Math.min(buf.length, left))) > 0) { bo.write(buf, 0, got); left -= got; }
        body = bo.toByteArray();
      }
      // Preflight is answered after the body is read, with the CORS headers respond always adds.
      if ("OPTIONS".equals(method)) { respond(s, 204, "text/plain", ""); s.close(); return; } // CORS 预检
      // The outgoing bundle is served without an id check.
      if ("/v2/bundle".equals(path) && "GET".equals(method)) {
        respond(s, 200, "application/json; charset=utf-8", bundle); s.close(); return;
      }
      // A missing id gives "", which fails every 32-hex check below and falls through to 404.
      String id = param(query, "id");
      if ("/v3/pair-result".equals(path) && "GET".equals(method) && id.matches("[0-9a-f]{32}")) {   // 对方轮询配对结果
        String pr = pairResults.get(id);
        respond(s, 200, "application/json", pr == null ? "{}" : pr); s.close(); return;
      }
      if (("/v3/pair".equals(path) || "/v3/pair-confirm".equals(path)) && "POST".equals(method)
          && id.matches("[0-9a-f]{32}") && body.length <= 4096) {   // 对方提交配对请求
        // Same monitor as the synchronized pollPair, so the empty check and the fill cannot
        // interleave with a poll.
        synchronized (LanSyncPlugin.this) {
          // && binds tighter than ||: plain /v3/pair is refused once a result exists for the id,
          // while /v3/pair-confirm only needs the slot to be empty.
          if (pendingPair != null || "/v3/pair".equals(path) && pairResults.containsKey(id)) { respond(s, 409, "application/json", "{\"ok\":false}"); s.close(); return; } // 未取走/已有结果
          pendingPairId = id; pendingPair = new String(body, StandardCharsets.UTF_8);
        }
        respond(s, 200, "application/json", "{\"ok\":true}"); s.close(); return;
      }
      if ("/v2/result".equals(path) && "GET".equals(method) && id.matches("[0-9a-f]{32}")) {
        String r = results.get(id); respond(s, 200, "application/json", r == null ? "{}" : r); s.close(); return;
      }
      // Refused while an apply is pending or a result for this id is still stored, so a stored id
      // cannot be submitted again.
      if ("/v2/bundle".equals(path) && "POST".equals(method) && id.matches("[0-9a-f]{32}")) {
        synchronized (LanSyncPlugin.this) {
          if (pendingApply != null || results.containsKey(id)) { respond(s, 409, "application/json", "{\"ok\":false}"); s.close(); return; }
          pendingId = id; pendingApply = new String(body, StandardCharsets.UTF_8);
        }
        respond(s, 200, "application/json", "{\"ok\":true}"); s.close(); return;
      }
      // Unknown paths and wrong methods, and also the routes above when the id or pair body size
      // check fails.
      respond(s, 404, "application/json", "{\"ok\":false,\"why\":\"not found\"}"); s.close();
    } catch (Exception e) { try { s.close(); } catch (Exception x) {} }
  }

  /**
   * Captures generation and port at call time and builds the payload once, so a new name or host
   * id needs a new start.
   */
  private void startBeacon() {
    final long gen = generation; final int p = port;
    beaconThread = new Thread(() -> {
      try {
        // Published so stopAll can close it; after that, sends fail silently until the generation
        // check ends the loop.
        DatagramSocket sock = new DatagramSocket(); beaconSock = sock; sock.setBroadcast(true);
        byte[] payload = ("WOCO|v4|" + p + "|" + devName + "|" + hostId).getBytes(StandardCharsets.UTF_8);
        // Goes to the limited broadcast address unless the lansync.beaconAddress system property
        // overrides it.
        DatagramPacket pkt = new DatagramPacket(payload, payload.length, InetAddress.getByName(System.getProperty("lansync.beaconAddress", "255.255.255.255")), BEACON_PORT);
        while (running && generation == gen) {
          try { sock.send(pkt); } catch (Exception e) {}
          // One beacon every 800 ms; an interrupt ends the loop.
          try { Thread.sleep(800); } catch (InterruptedException e) { break; }
        }
        sock.close();
      } catch (Exception e) {}
    });
    beaconThread.setDaemon(true); beaconThread.start();
  }

  // 优先返回 wlan/ap 接口上的私网 IPv4，否则返回找到的第一个私网 IPv4
  private String localIp() {
    String best = "";
    try {
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!nif.isUp() || nif.isLoopback()) continue;
        String nm = nif.getName() == null ? "" : nif.getName().toLowerCase();
        for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
          if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) continue;
          String ip = addr.getHostAddress();
          if (!(ip.startsWith("192.168.") || ip.startsWith("10.") || ip.matches("^172\\.(1[6-9]|2\\d|3[01])\\..*"))) continue;
          if (nm.startsWith("wlan") || nm.startsWith("ap")) return ip;
          if (best.isEmpty()) best = ip;
        }
      }
    } catch (Exception e) {}
    // Empty when no private IPv4 is found or enumeration throws.
    return best;
  }

  /**
   * Returns the URL-decoded value of the first pair whose raw key equals key, so "id=ab%20c" gives
   * "ab c". Undecodable values are returned raw, and a missing key gives "".
   */
  private static String param(String query, String key) {
    if (query == null || query.isEmpty()) return "";
    for (String pair : query.split("&")) {
      int e = pair.indexOf('=');
      if (e > 0 && pair.substring(0, e).equals(key)) { try { return URLDecoder.decode(pair.substring(e + 1), "UTF-8"); } catch (Exception ignore) { return pair.substring(e + 1); } }
    }
    return "";
  }

  /**
   * Connect timeout is fixed at 6 s; the caller sets the read timeout.
   */
  private String rawGet(String url, int timeoutMs) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(6000); c.setReadTimeout(timeoutMs); c.setRequestMethod("GET");
    return readAll(c);
  }
  private String rawPost(String url, String json, int timeoutMs) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(6000); c.setReadTimeout(timeoutMs); c.setRequestMethod("POST");
    c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    // Sets Content-Length from the byte count, not the char count, and streams without buffering
    // the whole body.
    c.setFixedLengthStreamingMode(b.length);
    OutputStream os = c.getOutputStream(); os.write(b); os.flush(); os.close();
    return readAll(c);
  }
  private String readAll(HttpURLConnection c) throws Exception {
    InputStream in = null;
    try {
      // Sends the request; codes of 400 and up are read from the error stream.
      int code = c.getResponseCode();
      in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in == null) return "";
      ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int got;
      while ((got = in.read(buf)) > 0) bo.write(buf, 0, got);
      // The error body is drained and then discarded; callers only see "HTTP " plus the code.
      if (code >= 400) throw new Exception("HTTP " + code);
      return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      try { if (in != null) in.close(); } catch (Exception e) {}
      c.disconnect();
    }
  }

  private void respond(Socket s, int sc, String ctype, String body) {
    try {
      byte[] b = body.getBytes(StandardCharsets.UTF_8);
      // Only 200 and 204 get real reason phrases; 404, 409 and 413 all read " Error", so clients
      // must go by the code.
      String stat = sc == 200 ? " OK" : sc == 204 ? " No Content" : " Error";
      String resp = "HTTP/1.1 " + sc + stat + "\r\n"
        + "Content-Type: " + ctype + "\r\n"
        + "Content-Length: " + b.length + "\r\n"
        + "Access-Control-Allow-Origin: https://localhost\r\n"
        + "Access-Control-Allow-Methods: GET,POST,OPTIONS\r\n"
        + "Access-Control-Allow-Headers: Content-Type\r\n"
        + "Connection: close\r\n\r\n";
      OutputStream os = s.getOutputStream();
      os.write(resp.getBytes(StandardCharsets.UTF_8));
      // Content-Length is 0 for 204 because the body is "", so leaving out the body keeps the
      // header true.
      if (sc != 204) os.write(b);
      os.flush();
    } catch (Exception e) {}
  }

  /**
   * Closing the server socket makes accept throw, which ends the accept loop; the beacon loop ends
   * at its next generation check. Pending slots and result maps are kept here and only reset by
   * start.
   */
  private void stopAll() {
    running = false; generation++;
    try { if (server != null) server.close(); } catch (Exception e) {}
    try { if (beaconSock != null) beaconSock.close(); } catch (Exception e) {}
    server = null; beaconSock = null;
  }

  // ---------- 插件方法（JS 调用） ----------

  // 在信标端口上收集邻近设备的广播
  @PluginMethod
  public void discover(PluginCall call) {
    Log.i("LanSync", "discover enter");
    // Listens 2600 ms by default and never less than 600 ms.
    int ms = call.getInt("ms", 2600);
    final long until = System.currentTimeMillis() + Math.max(600, ms);
    final Map<String, JSObject> found = new HashMap<>();
    DatagramSocket s = null;
    try {
      // Created unbound so SO_REUSEADDR can be set before bind.
      s = new DatagramSocket(null);
      s.setReuseAddress(true);
      s.bind(new InetSocketAddress(BEACON_PORT));
      // The short timeout lets the loop recheck the deadline about every 250 ms.
      s.setSoTimeout(250);
      // Datagrams longer than 512 bytes are truncated.
      byte[] buf = new byte[512];
      while (System.currentTimeMillis() < until) {
        try {
          DatagramPacket pkt = new DatagramPacket(buf, buf.length);
          s.receive(pkt);
          String txt = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8);
          String[] f = txt.split("\\|");
          // Needs magic, version, port and name; anything else on the port is skipped.
          if (f.length < 4 || !"WOCO".equals(f[0])) continue;
          String fromIp = pkt.getAddress().getHostAddress();
          JSObject dev = new JSObject();
          // A non-numeric port throws NumberFormatException, which is caught below, and the packet
          // is skipped.
          dev.put("ip", fromIp); dev.put("port", Integer.parseInt(f[2]));
          dev.put("protocol", f[1]); dev.put("name", f[3]);
          if (f.length > 4 && f[4].matches("[0-9a-f]{32}")) dev.put("hostId", f[4]);
          // Keyed by ip:port, so repeated beacons from one server collapse into one entry and the
          // latest wins.
          found.put(fromIp + ":" + f[2], dev);
        } catch (SocketTimeoutException e) {
        } catch (NumberFormatException e) {}
      }
      s.close();
      JSObject out = new JSObject(); JSONArray arr = new JSONArray();
      for (JSObject d : found.values()) arr.put(d);
      out.put("devices", arr);
      Log.i("LanSync", "discover resolve " + found.size());
      call.resolve(out);
    } catch (Exception e) {
      Log.e("LanSync", "discover fail " + e);
      call.reject("发现失败：" + e.getMessage());
    } finally {
      try { if (s != null) s.close(); } catch (Exception e) {}
    }
  }

  // 请求中转：GET
  @PluginMethod
  public void httpGet(PluginCall call) {
    String url = call.getString("url", "");
    // 20 s read timeout; a status of 400 or more rejects with "HTTP " plus the code.
    try { String t = rawGet(url, 20000); JSObject o = new JSObject(); o.put("text", t); call.resolve(o); }
    catch (Exception e) { call.reject("GET 失败：" + e.getMessage()); }
  }
  // 请求中转：POST JSON
  @PluginMethod
  public void httpPost(PluginCall call) {
    String url = call.getString("url", "");
    String json = call.getString("body", "{}");
    try { String t = rawPost(url, json, 20000); JSObject o = new JSObject(); o.put("text", t); call.resolve(o); }
    catch (Exception e) { call.reject("POST 失败：" + e.getMessage()); }
  }

  // 取走一个待应用的 bundle（对方 POST /v2/bundle 提交）
  @PluginMethod
  public synchronized void pollApply(PluginCall call) {
    // Resolves null id and json when nothing is pending; clearing the slot lets the next POST be
    // accepted.
    String j = pendingApply, id = pendingId; pendingApply = null; pendingId = null;
    JSObject o = new JSObject(); o.put("id", id); o.put("json", j); call.resolve(o);
  }

  // 取走一个待处理的配对请求（/v3/pair、/v3/pair-confirm）
  @PluginMethod
  public synchronized void pollPair(PluginCall call) {
    JSObject o = new JSObject(); o.put("id", pendingPairId); o.put("json", pendingPair);
    pendingPair = null; pendingPairId = null; call.resolve(o);
  }

  // 存入配对结果，对方用 /v3/pair-result?id= 取走
  @PluginMethod
  public void setPairResult(PluginCall call) {
    String id = call.getString("id", ""), json = call.getString("json", "");
    // Pair results are capped at 8192 chars, well below the 16M cap for bundle results.
    if (!id.matches("[0-9a-f]{32}") || json.length() > 8192) { call.reject("invalid pair result"); return; }
    if (pairResults.size() >= 32) pairResults.clear(); // 满了就清空
    pairResults.put(id, json); call.resolve();
  }

  // JS 设置/更新供对方 GET /v2/bundle 取的 bundle
  @PluginMethod
  public void setBundle(PluginCall call) { String json = call.getString("json", "{}"); bundle = json != null ? json : "{}"; call.resolve(); }

  // JS 提交一条结果供对方 GET /v2/result 回取
  @PluginMethod
  public void setResult(PluginCall call) {
    String id = call.getString("id", "");
    String json = call.getString("json", "");
    // The 16M char cap mirrors the 413 limit on incoming bodies.
    if (!id.matches("[0-9a-f]{32}") || json.length() > 16 * 1024 * 1024) { call.reject("invalid result"); return; }
    if (results.size() >= 32) results.clear();
    results.put(id, json); call.resolve();
  }

  // JS 开局：起 HTTP 服务 + 广播信标
  @PluginMethod
  public void start(PluginCall call) {
    // Tears down any previous server and beacon first, so calling start again replaces them.
    stopAll();
    // '|' is the beacon field separator; a pipe left in the name would shift the hostId field.
    code = call.getString("code", ""); devName = call.getString("name", "DorteVik").replace('|', ' ');
    String hid = call.getString("hostId", "");
    // An invalid hostId becomes "", which discover drops because it fails the 32-hex check.
    hostId = hid != null && hid.matches("[0-9a-f]{32}") ? hid : "";
    bundle = "{}"; pendingApply = null; pendingId = null; pendingPair = null; pendingPairId = null; results.clear(); pairResults.clear();
    // Port 0 lets the OS pick a free port, which is then advertised in the beacon.
    try { server = new ServerSocket(0); port = server.getLocalPort(); } catch (Exception e) { call.reject("端口开不出来：" + e.getMessage()); return; }
    running = true; final long gen = generation;
    final ServerSocket srv = server;
    serverThread = new Thread(() -> {
      // Each connection gets its own non-daemon thread; accept failing, such as after stopAll
      // closes srv, ends the loop.
      while (running && generation == gen) { try { Socket c = srv.accept(); new Thread(() -> handle(c)).start(); } catch (Exception e) { break; } }
    });
    serverThread.setDaemon(true); serverThread.start();
    startBeacon();
    // protocol 4 matches the v4 tag in the beacon; ip may be "" when localIp finds no private
    // address.
    JSObject r = new JSObject(); r.put("ok", true); r.put("protocol", 4); r.put("port", port); r.put("ip", localIp()); r.put("code", code);
    call.resolve(r);
  }

  /**
   * Stops the server and beacon but keeps pending requests and stored results.
   */
  @PluginMethod
  public void stop(PluginCall call) { stopAll(); call.resolve(); }
}
