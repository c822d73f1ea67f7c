package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelledex.util.jwbaseutil.JWBaseUtil;
import com.pelledex.util.nfccardmanager.AlgorithmSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the portal REST server (portal.example, portal.payhost.example) that the app's
 * RestAPIClientImpl and NfcPayTask talk to: security/keyGen hands out a conversation key,
 * message/getOrderUpointMessage and message/getOrderRandomNum answer from stubs/data/orders.json,
 * both ways 3DES-encrypted under that key. HTTPS on 127.0.0.2:443 with the certificate the app
 * pins (assets minipay.cer = stubs/keys/portal-tls.crt.pem).
 */
public class PortalServer {

    private static final char[] PASS = "standin".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** uniIdentifier -> conversation key bytes. */
    private static final Map<String, byte[]> SESSIONS = new ConcurrentHashMap<>();
    private static HttpsServer server;
    private static PrivateKey keyGenKey;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        keyGenKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem("portal-keygen.key.pem")));
        System.setProperty("nfcpay.portal.pubkey", JWBaseUtil.byte2hex(pem("portal-keygen.pub.pem")));
        SESSIONS.clear();
        server = https("portal.example", "portal-tls");
        server.createContext("/portal/rest/", PortalServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.endsWith("/security/keyGen")) {
                reply(ex, keyGen(JsonParser.parseString(body).getAsJsonObject()).toString());
                return;
            }
            byte[] ck = SESSIONS.get(String.valueOf(ex.getRequestHeaders().getFirst("uniIdentifier")));
            byte[] plain = ck == null ? null : AlgorithmSupport.decDES3(JWBaseUtil.hex2byte(body.trim()), ck);
            if (plain == null) {
                reply(ex, status("900001", "会话无效").toString());
                return;
            }
            JsonObject req = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8).trim()).getAsJsonObject();
            JsonObject answer = path.endsWith("/message/getOrderUpointMessage") ? order(req)
                    : path.endsWith("/message/getOrderRandomNum") ? randomNum(req) : status("900004", "无此服务");
            reply(ex, JWBaseUtil.byte2hex(AlgorithmSupport.encDES3(answer.toString().getBytes(StandardCharsets.UTF_8), ck)));
        } catch (Exception e) {
            reply(ex, status("900002", "请求有误").toString());
        }
    }

    /**
     * The client's temporary 3DES key comes RSA-encrypted; the new conversation key (hex text of 16
     * random bytes) goes back 3DES-encrypted under the temporary key.
     */
    private static JsonObject keyGen(JsonObject req) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyGenKey);
        byte[] tempKey = rsa.doFinal(JWBaseUtil.hex2byte(req.get("key").getAsString()));
        byte[] ck = new byte[16];
        RANDOM.nextBytes(ck);
        String ckText = JWBaseUtil.byte2hex(ck);
        byte[] encCk = AlgorithmSupport.encDES3(ckText.getBytes(StandardCharsets.US_ASCII), tempKey);
        if (encCk == null) {
            return status("100002", "密钥长度有误");
        }
        byte[] id = new byte[16];
        RANDOM.nextBytes(id);
        String uniIdentifier = JWBaseUtil.byte2hex(id);
        SESSIONS.put(uniIdentifier, ck);
        JsonObject data = new JsonObject();
        data.addProperty("uniIdentifier", uniIdentifier);
        data.addProperty("conversationKey", JWBaseUtil.byte2hex(encCk));
        JsonObject answer = status("000000", "成功");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject order(JsonObject req) throws IOException {
        JsonObject o = orders().get(req.get("transNumber").getAsString());
        if (o == null) {
            return status("100001", "订单不存在");
        }
        JsonObject answer = status("000000", "成功");
        answer.add("data", o);
        return answer;
    }

    /** A random number for an order's discount that can be joined ("00" and success). */
    private static JsonObject randomNum(JsonObject req) throws IOException {
        JsonObject o = orders().get(req.get("transNumber").getAsString());
        JsonElement id = req.get("discountId");
        JsonArray discounts = o == null || !o.has("discounts") ? new JsonArray() : o.getAsJsonArray("discounts");
        for (JsonElement e : discounts) {
            JsonObject d = e.getAsJsonObject();
            if (id != null && d.get("discountId").getAsString().equals(id.getAsString())
                    && "00".equals(d.get("resultCode").getAsString()) && d.get("success").getAsBoolean()) {
                JsonObject answer = status("000000", "成功");
                answer.addProperty("data", String.format("%08d", RANDOM.nextInt(100000000)));
                return answer;
            }
        }
        return status("100003", "优惠不可用");
    }

    private static JsonObject status(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", code);
        o.addProperty("msg", msg);
        return o;
    }

    static void reply(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** transNumber -> order, read from stubs/data/orders.json on each call. */
    static Map<String, JsonObject> orders() throws IOException {
        Map<String, JsonObject> m = new LinkedHashMap<>();
        String text = new String(Files.readAllBytes(Paths.get("stubs/data/orders.json")), StandardCharsets.UTF_8);
        for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
            m.put(e.getAsJsonObject().get("transNumber").getAsString(), e.getAsJsonObject());
        }
        return m;
    }

    /** An HTTPS server on ip:443 with stubs/keys/name.key.pem and name.crt.pem. */
    static HttpsServer https(String ip, String name) throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem(name + ".crt.pem")));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem(name + ".key.pem")));
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("server", key, PASS, new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASS);
        // Under Robolectric Conscrypt comes first and the JDK's own TLS server code fails; use Conscrypt then.
        SSLContext ctx = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create();
        s.bind(new InetSocketAddress(InetAddress.getByName(ip), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        return s;
    }

    /** The DER bytes of a PEM file in stubs/keys (PKCS#8 private key, X.509 public key or certificate). */
    static byte[] pem(String file) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs/keys/" + file)), StandardCharsets.US_ASCII);
        return Base64.getDecoder().decode(text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
    }
}
