package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelledex.util.jwbaseutil.JWBaseUtil;
import com.pelledex.util.nfccardmanager.AlgorithmSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Plain stand-in for the payment host that the pay task reaches at vpn.payhost.example:443 through
 * the secure channel. A TCP server with a stand-in RSA key pair (stubs/keys/vpn-host.key.pem), whose
 * modulus it publishes as the system property nfcpay.vpn.keymod. It reads TLV 01 (cert serial),
 * 02 (session key under its RSA key) and 03 (the trade start under the session key), then drives
 * the trade round by round (PaymentTrade) with messages in the MinipayMessage format, each under
 * the session key. Accounts come from stubs/data/accounts.json and are kept in memory.
 */
public class PaymentHost {

    static final String KEY_FILE = "vpn-host.key.pem";
    static final String ACCOUNTS_FILE = "stubs/data/accounts.json";
    static final int MSG_VERSION = 1;

    private static ServerSocket sServer;
    private static final Set<Socket> sConnections = new HashSet<Socket>();
    private static RSAPrivateCrtKey sKey;
    private static final Map<String, Account> sAccounts = new HashMap<String, Account>();

    /** An account the host keeps, amounts in fen. */
    static class Account {
        final String pan;
        final String name;
        final boolean debit;
        long available;
        long ledger;

        Account(String pan, JsonObject json) {
            this.pan = pan;
            name = json.get("name").getAsString();
            debit = json.get("debit").getAsBoolean();
            available = json.get("available").getAsLong();
            ledger = json.get("ledger").getAsLong();
        }
    }

    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        sKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(PortalServer.pem(KEY_FILE)));
        loadAccounts();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("vpn.payhost.example"), 443));
        sServer = server;
        System.setProperty("nfcpay.vpn.keymod", sKey.getModulus().toString(16).toUpperCase());
        Thread acceptor = new Thread(() -> accept(server), "payment-host");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static synchronized void stop() throws IOException {
        if (sServer == null) {
            return;
        }
        sServer.close();
        sServer = null;
        synchronized (sConnections) {
            for (Socket socket : sConnections) {
                socket.close();
            }
            sConnections.clear();
        }
    }

    private static void loadAccounts() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(ACCOUNTS_FILE), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            synchronized (sAccounts) {
                sAccounts.clear();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    sAccounts.put(e.getKey(), new Account(e.getKey(), e.getValue().getAsJsonObject()));
                }
            }
        }
    }

    /** The account for the PAN (F padding dropped); the caller holds the accounts lock. */
    static Account account(String pan) {
        return sAccounts.get(pan.replace("F", ""));
    }

    static Object accountsLock() {
        return sAccounts;
    }

    private static void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (sConnections) {
                    sConnections.add(socket);
                }
                Thread t = new Thread(() -> serve(socket), "payment-host-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void serve(Socket socket) {
        try {
            Session session = new Session(socket);
            Map<Integer, byte[]> tlv = session.readTlv();
            byte[] encKey = tlv.get(2);
            if (tlv.get(1) == null || encKey == null || tlv.get(3) == null) {
                throw new IOException("trade start without TLV 01/02/03");
            }
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, sKey);
            session.key = rsa.doFinal(encKey);
            byte[] start = stripZeros(AlgorithmSupport.decDES3(tlv.get(3), session.key));
            new PaymentTrade(session).run(start);
        } catch (EOFException e) {
            // the app hung up, e.g. after a card refused on the phone
        } catch (Exception e) {
            // what the host cannot read ends the connection without an answer
            System.err.println("payment host: " + e);
        } finally {
            synchronized (sConnections) {
                sConnections.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    static byte[] stripZeros(byte[] data) {
        int n = data.length;
        while (n > 0 && data[n - 1] == 0) {
            n--;
        }
        return Arrays.copyOf(data, n);
    }

    /** One trade's connection: frames, TLVs and messages under the session key. */
    static class Session {
        private final DataInputStream in;
        private final DataOutputStream out;
        byte[] key;

        Session(Socket socket) throws IOException {
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        /** Reads one frame (secTag 2) and its TLVs: tag 1 byte, length 2 bytes. */
        Map<Integer, byte[]> readTlv() throws IOException {
            int secTag = in.readUnsignedByte();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            if (secTag != 2) {
                throw new IOException("secTag " + secTag);
            }
            DataInputStream tlv = new DataInputStream(new ByteArrayInputStream(data));
            Map<Integer, byte[]> map = new LinkedHashMap<Integer, byte[]>();
            while (tlv.available() > 0) {
                int tag = tlv.readUnsignedByte();
                byte[] value = new byte[tlv.readUnsignedShort()];
                tlv.readFully(value);
                map.put(tag, value);
            }
            return map;
        }

        /** Sends the commands (tip, hex command pairs) to run and returns the hex results. */
        List<Result> exchange(List<String[]> commands) throws IOException {
            send(0, "", commands);
            byte[] data = readTlv().get(0);
            if (data == null) {
                throw new IOException("results without TLV 00");
            }
            DataInputStream res = new DataInputStream(
                    new ByteArrayInputStream(AlgorithmSupport.decDES3(data, key)));
            if (res.readUnsignedByte() != MSG_VERSION) {
                throw new IOException("result version");
            }
            int count = res.readUnsignedByte();
            List<Result> results = new ArrayList<Result>();
            for (int i = 0; i < count; i++) {
                byte[] resp = new byte[res.readUnsignedShort()];
                res.readFully(resp);
                results.add(new Result(JWBaseUtil.byte2hex(resp), res.readUnsignedShort()));
            }
            return results;
        }

        /** Ends the trade: status 2 succeeded, 3 refused, with the conclusion the app reads. */
        void finish(int status, String conclusion) throws IOException {
            send(status, conclusion, new ArrayList<String[]>());
        }

        private void send(int status, String conclusion, List<String[]> commands) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream msg = new DataOutputStream(buf);
            msg.writeByte(MSG_VERSION);
            msg.writeByte(status);
            writeField(msg, conclusion.getBytes(StandardCharsets.UTF_8));
            msg.writeByte(commands.size());
            for (String[] command : commands) {
                writeField(msg, command[0].getBytes(StandardCharsets.UTF_8));
                writeField(msg, JWBaseUtil.hex2byte(command[1]));
            }
            byte[] reply = AlgorithmSupport.encDES3(buf.toByteArray(), key);
            out.writeInt(reply.length);
            out.write(reply);
            out.flush();
        }

        private static void writeField(DataOutputStream msg, byte[] field) throws IOException {
            msg.writeShort(field.length);
            msg.write(field);
        }
    }

    /** A command's result: its data as hex and its status word. */
    static class Result {
        final String data;
        final int sw;

        Result(String data, int sw) {
            this.data = data;
            this.sw = sw;
        }
    }
}
