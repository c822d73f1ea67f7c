package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the QR order server (scan.example) that the app's RestAPIClientImplQrcode tells
 * when an order's code was scanned (notifyOrderScanned.action?tn=) and when it was paid
 * (notifyTransDone.action?tn=). It knows the orders of stubs/data/orders.json and keeps each one's
 * state. HTTPS on 127.0.0.4:443 with the certificate the app pins (assets cashier_95516_com.cer =
 * stubs/keys/qr-tls.crt.pem).
 */
public class QrServer {

    /** transNumber -> "scanned" or "done". */
    private static final Map<String, String> STATES = new ConcurrentHashMap<>();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        STATES.clear();
        server = PortalServer.https("scan.example", "qr-tls");
        server.createContext("/b2c/qrcode/", QrServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The order's state: "scanned", "done", or null when the server was never told. */
    public static String state(String transNumber) {
        return STATES.get(transNumber);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String tn = query != null && query.startsWith("tn=") ? query.substring(3) : "";
        String state = path.endsWith("/notifyOrderScanned.action") ? "scanned"
                : path.endsWith("/notifyTransDone.action") ? "done" : null;
        boolean known = state != null && PortalServer.orders().containsKey(tn);
        if (known) {
            STATES.put(tn, state);
        }
        PortalServer.reply(ex, "{\"succeed\":" + known + "}");
    }
}
