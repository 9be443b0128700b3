package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's speech cloud on this machine: one websocket server over TLS on
 * 127.0.0.1:443, its key pair the one in javax.net.ssl.trustStore (made by keytool at build time).
 * It refuses an upgrade whose authorization query is not signed with the secret of its api_key's
 * account (HTTP 401), and tells iat, tts and ise apart by the first frame. A request line with an
 * authString parameter is heard recognition and one with a signa parameter is realtime recognition;
 * those two check their signature after the upgrade and answer a wrong one with an error action.
 * Its speech convention:
 * received PCM bytes are heard as UTF-8 text (NUL bytes are silence; for heard and realtime a frame
 * of silence ends the sentence); text is spoken as 16 kHz 16-bit tones, 100 ms a character.
 */
public class SpeechService extends WebSocketServer {
    /** api_key (realtime: appid) to secret, from the stubs' settings; a test may change them. */
    public static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();
    /** Every session opened, in order. */
    public static final List<Session> SESSIONS = new CopyOnWriteArrayList<>();

    private static final Pattern FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    /** heard writes its parameters straight after the address, so they are found by name. */
    private static final Pattern HEARD_PARAMETER = Pattern.compile("(lang|authString)=([^&]*)");
    private static final int RATE = 16000;
    private static SpeechService running;

    private final ScheduledExecutorService speaker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "speech-service-tts");
        t.setDaemon(true);
        return t;
    });
    private final CountDownLatch started = new CountDownLatch(1);

    /** One connection: its path, Origin, protocol (heard, realtime or null), lang, first frame, and what it has heard. */
    public static class Session {
        public final String path;
        public final String origin;
        public final String protocol;
        public final String lang;
        public volatile JsonObject first;
        public final StringBuilder heard = new StringBuilder();
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        final boolean authorized;
        String reference;
        int sn;

        Session(String path, String origin, String protocol, String lang, boolean authorized) {
            this.path = path;
            this.origin = origin;
            this.protocol = protocol;
            this.lang = lang;
            this.authorized = authorized;
        }

        /** The text of this audio, a character split across frames waiting for its rest. */
        String hear(byte[] audio) {
            for (byte b : audio) {
                if (b != 0) {
                    pending.write(b);
                }
            }
            byte[] all = pending.toByteArray();
            int end = all.length;
            int lead = end - 1;
            while (lead > 0 && end - lead < 4 && (all[lead] & 0xC0) == 0x80) {
                lead--;
            }
            if (lead >= 0) {
                int b = all[lead] & 0xff;
                int need = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
                if (end - lead < need) {
                    end = lead;
                }
            }
            pending.reset();
            pending.write(all, end, all.length - end);
            String text = new String(all, 0, end, StandardCharsets.UTF_8);
            heard.append(text);
            return text;
        }
    }

    private SpeechService() {
        super(new InetSocketAddress("127.0.0.1", 443), Collections.singletonList(new RefusingDraft()));
        setDaemon(true);
        setReuseAddr(true);
    }

    /** Starts the service once; later calls find it running. */
    public static synchronized void launch() throws Exception {
        if (running != null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : Settings.ROOT.getAsJsonObject("accounts").entrySet()) {
            ACCOUNTS.put(e.getKey(), e.getValue().getAsString());
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        SpeechService service = new SpeechService();
        service.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        service.start();
        if (!service.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("speech service did not start on 127.0.0.1:443");
        }
        running = service;
    }

    /** Answers 101 as usual, and 401 to a refused upgrade. */
    static class RefusingDraft extends Draft_6455 {
        @Override
        public List<ByteBuffer> createHandshake(Handshakedata data, boolean withContent) {
            if (data instanceof ServerHandshake && ((ServerHandshake) data).getHttpStatus() == 401) {
                String refusal = "HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                return Collections.singletonList(ByteBuffer.wrap(refusal.getBytes(StandardCharsets.US_ASCII)));
            }
            return super.createHandshake(data, withContent);
        }

        @Override
        public Draft copyInstance() {
            return new RefusingDraft();
        }
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        String line = request.getResourceDescriptor();
        URI uri = URI.create(line);
        Map<String, String> query = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        Matcher heard = HEARD_PARAMETER.matcher(line);
        while (heard.find()) {
            query.put(heard.group(1), URLDecoder.decode(heard.group(2), StandardCharsets.UTF_8));
        }
        String protocol = query.containsKey("authString") ? "heard" : query.containsKey("signa") ? "realtime" : null;
        boolean authorized = protocol == null ? authorized(uri, query)
                : protocol.equals("heard") ? heardSigned(query.get("authString")) : realtimeSigned(query);
        if (protocol == null && !authorized) {
            builder.setHttpStatus((short) 401);
        }
        conn.setAttachment(new Session(uri.getPath(), request.getFieldValue("Origin"), protocol,
                query.get("lang"), authorized));
        return builder;
    }

    /**
     * heard: authString is "v1.0,appid,apikey,date,uuid,signature", the sign string signed by the
     * apikey's secret; a date more than five minutes from now is refused.
     */
    private static boolean heardSigned(String authString) {
        try {
            int last = authString.lastIndexOf(',');
            String signString = authString.substring(0, last);
            String[] fields = signString.split(",");
            String secret = ACCOUNTS.get(fields[2]);
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(fields[3]);
            return Math.abs(System.currentTimeMillis() - date.getTime()) <= 300_000
                    && sign("HmacSHA1", secret, URLEncoder.encode(signString, "UTF-8")).equals(authString.substring(last + 1));
        } catch (Exception e) {
            return false;
        }
    }

    /** realtime: signa is md5 hex of appid + ts, signed by the appid's key. */
    private static boolean realtimeSigned(Map<String, String> query) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    (query.get("appid") + query.get("ts")).getBytes(StandardCharsets.UTF_8));
            String md5 = String.format("%032x", new BigInteger(1, digest));
            return sign("HmacSHA1", ACCOUNTS.get(query.get("appid")), md5).equals(query.get("signa"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Base64 of the text's HMAC, keyed by the secret. */
    private static String sign(String algorithm, String secret, String text) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The signature of host, date and request line, keyed by the secret of the api_key's account. */
    private static boolean authorized(URI uri, Map<String, String> query) {
        try {
            String authorization = new String(Base64.getDecoder().decode(query.get("authorization")),
                    StandardCharsets.UTF_8);
            Map<String, String> fields = new HashMap<>();
            Matcher m = FIELD.matcher(authorization);
            while (m.find()) {
                fields.put(m.group(1), m.group(2));
            }
            String secret = ACCOUNTS.get(fields.get("api_key"));
            String signed = "host: " + query.get("host") + "\ndate: " + query.get("date") + "\nGET "
                    + uri.getPath() + " HTTP/1.1";
            return sign("HmacSHA256", secret, signed).equals(fields.get("signature"));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session session = conn.getAttachment();
        if (session.protocol != null) {
            JsonObject reply = new JsonObject();
            reply.addProperty("action", session.authorized ? "started" : "error");
            if (!session.authorized) {
                reply.addProperty("code", 401);
                reply.addProperty("message", session.protocol + " signature is wrong");
            }
            conn.send(reply.toString());
        }
        if (session.authorized) {
            SESSIONS.add(session);
        } else {
            conn.close();
        }
    }

    /**
     * heard and realtime: each audio frame gives the sentence heard so far, as an interim result; a
     * frame of silence after it gives it as the final result, and a new sentence begins.
     */
    @Override
    public void onMessage(WebSocket conn, ByteBuffer audio) {
        Session session = conn.getAttachment();
        byte[] bytes = new byte[audio.remaining()];
        audio.get(bytes);
        if (!session.hear(bytes).isEmpty()) {
            heardResult(conn, session, "1");
        } else if (bytes.length > 0 && session.pending.size() == 0 && session.heard.length() > 0) {
            heardResult(conn, session, "0");
            session.heard.setLength(0);
        }
    }

    /** heard and realtime: cn.st.rt with the sentence heard so far; type "1" interim, "0" final. */
    private static void heardResult(WebSocket conn, Session session, String type) {
        JsonObject rt = new JsonObject();
        rt.add("ws", words(session.heard.toString()));
        JsonObject st = new JsonObject();
        st.add("rt", new JsonArray());
        st.getAsJsonArray("rt").add(rt);
        st.addProperty("type", type);
        JsonObject result = new JsonObject();
        result.add("cn", new JsonObject());
        result.getAsJsonObject("cn").add("st", st);
        if (session.protocol.equals("realtime")) {
            JsonObject reply = new JsonObject();
            reply.addProperty("action", "result");
            reply.addProperty("code", "0");
            reply.addProperty("data", result.toString());
            result = reply;
        }
        conn.send(result.toString());
    }

    /** ws: [{cw: [{w: text}]}] */
    private static JsonArray words(String text) {
        JsonObject word = new JsonObject();
        word.addProperty("w", text);
        JsonObject ws = new JsonObject();
        ws.add("cw", new JsonArray());
        ws.getAsJsonArray("cw").add(word);
        JsonArray words = new JsonArray();
        words.add(ws);
        return words;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
        if (session.protocol != null) {
            if (frame.has("end") && frame.get("end").getAsBoolean()) {
                if (session.heard.length() > 0) {
                    heardResult(conn, session, "0");
                }
                conn.close();
            }
            return;
        }
        if (session.first == null) {
            session.first = frame;
        }
        JsonObject business = session.first.getAsJsonObject("business");
        if (business != null && "ssb".equals(string(business, "cmd"))) {
            evaluate(conn, session, frame);
        } else if (session.first.getAsJsonObject("data").has("text")) {
            speak(conn, frame);
        } else {
            recognize(conn, session, frame);
        }
    }

    /** iat: a result for each audio frame, then status 2 after the client's last frame. */
    private void recognize(WebSocket conn, Session session, JsonObject frame) {
        if (frame == session.first && string(frame.getAsJsonObject("business"), "language") == null) {
            error(conn, 10107, "business.language is missing");
            return;
        }
        JsonObject data = frame.getAsJsonObject("data");
        JsonObject reply = new JsonObject();
        if (data.get("status").getAsInt() == 2) {
            reply.addProperty("status", 2);
        } else {
            JsonObject result = new JsonObject();
            result.addProperty("sn", ++session.sn);
            result.addProperty("pgs", "apd");
            result.add("ws", words(session.hear(decode(string(data, "audio")))));
            reply.addProperty("status", 1);
            reply.add("result", result);
        }
        send(conn, reply);
    }

    /** tts: the text as tones, a frame a character 10 ms apart, the last with status 2. */
    private void speak(WebSocket conn, JsonObject frame) {
        JsonObject business = frame.getAsJsonObject("business");
        byte[] raw = decode(string(frame.getAsJsonObject("data"), "text"));
        String text = new String(raw, "UNICODE".equals(string(business, "tte"))
                ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8);
        int[] chars = text.codePoints().toArray();
        if (chars.length == 0) {
            error(conn, 10163, "data.text is empty");
            return;
        }
        for (int i = 0; i < chars.length; i++) {
            JsonObject reply = new JsonObject();
            reply.addProperty("audio", Base64.getEncoder().encodeToString(tone(chars[i])));
            reply.addProperty("status", i == chars.length - 1 ? 2 : 1);
            speaker.schedule(() -> {
                if (conn.isOpen()) {
                    send(conn, reply);
                }
            }, 10L * i, TimeUnit.MILLISECONDS);
        }
    }

    /** 100 ms of a sine tone whose pitch follows the character. */
    static byte[] tone(int character) {
        int samples = RATE / 10;
        double hz = 200 + (character % 40) * 20;
        byte[] pcm = new byte[samples * 2];
        for (int n = 0; n < samples; n++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * n / RATE));
            pcm[2 * n] = (byte) s;
            pcm[2 * n + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** ise: the ssb frame gives the reference text; after the last audio frame, the scores. */
    private void evaluate(WebSocket conn, Session session, JsonObject frame) {
        JsonObject business = frame.getAsJsonObject("business");
        JsonObject data = frame.getAsJsonObject("data");
        if ("ssb".equals(string(business, "cmd"))) {
            String text = string(business, "text").replace("\uFEFF", "").replaceFirst("^\\[(word|content)]\n", "");
            if (text.isEmpty()) {
                error(conn, 10163, "business.text is empty");
                return;
            }
            session.reference = text;
            return;
        }
        session.hear(decode(string(data, "data")));
        if (data.get("status").getAsInt() != 2) {
            return;
        }
        int[] reference = session.reference.codePoints().filter(c -> !Character.isWhitespace(c)).toArray();
        int[] heard = session.heard.codePoints().filter(c -> !Character.isWhitespace(c)).toArray();
        int matched = 0;
        for (int i = 0, j = 0; i < reference.length && j < heard.length; i++) {
            int k = j;
            while (k < heard.length && heard[k] != reference[i]) {
                k++;
            }
            if (k < heard.length) {
                matched++;
                j = k + 1;
            }
        }
        float integrity = 100f * matched / reference.length;
        float accuracy = heard.length == 0 ? 0 : 100f * matched / heard.length;
        JsonObject ssb = session.first.getAsJsonObject("business");
        String xml = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><xml_result><%1$s lan=\"%2$s\"><rec_paper>"
                        + "<%1$s total_score=\"%3$.1f\" phone_score=\"%4$.1f\" tone_score=\"%4$.1f\" accuracy_score=\"%4$.1f\""
                        + " standard_score=\"%4$.1f\" fluency_score=\"%5$.1f\" integrity_score=\"%5$.1f\"/>"
                        + "</rec_paper></%1$s></xml_result>",
                string(ssb, "category"), string(ssb, "ent"),
                (integrity + accuracy) / 2, accuracy, integrity);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 2);
        reply.addProperty("data", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        send(conn, reply);
    }

    private static void send(WebSocket conn, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("message", "success");
        reply.add("data", data);
        conn.send(reply.toString());
    }

    private static void error(WebSocket conn, int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        conn.send(reply.toString());
        conn.close();
    }

    private static String string(JsonObject object, String name) {
        JsonElement e = object == null ? null : object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static byte[] decode(String base64) {
        return base64 == null ? new byte[0] : Base64.getDecoder().decode(base64);
    }

    /**
     * Breaks every open connection as a failing network does: a TLS record that fails its integrity
     * check, then the end of the stream, with no close frame.
     */
    public static void cut() throws IOException {
        byte[] record = Arrays.copyOf(new byte[] {23, 3, 3, 0, 32}, 5 + 32);
        for (WebSocket conn : running.getConnections()) {
            SocketChannel channel = (SocketChannel) ((WebSocketImpl) conn).getSelectionKey().channel();
            channel.write(ByteBuffer.wrap(record));
            channel.close();
            conn.closeConnection(1006, "cut");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
