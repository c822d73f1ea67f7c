/*
 * Drives NfcPayTask's portal calls. Before each test, setUp starts PortalServer, turns NFC on and
 * builds a real ShowResultActivity. It then initialises the singleton task with a main-looper
 * Handler that parses each message's obj as JSON into reports. Each test calls one task method and
 * takes its reports oldest first through report(), checking resultStatus, detailedCode and memo.
 * One test swaps the portal public key in a system property and puts it back in finally, so the
 * other tests keep a working key.
 */
package com.pelledex.minipaynfc.paytask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.pelledex.util.jwbaseutil.JWBaseUtil;
import com.unionpay.minipay.nfc.qrcode.ShowResultActivity;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.PortalServer;
import testutil.Phone;

/** NfcPayTask's portal calls against the portal stand-in at portal.payhost.example (host 3). */
@RunWith(RobolectricTestRunner.class)
public class NfcPayTaskPortalTest {
    /**
     * Reports in arrival order; report() removes from the front, so each call consumes exactly
     * one.
     */
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private NfcPayTask task;

    @Before
    public void setUp() throws Exception {
        PortalServer.start();
        Phone.nfc(true);
        // a real screen of the app that takes the PIN pad's answer; its scan text starts no order fetch
        ShowResultActivity screen = Robolectric.buildActivity(ShowResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShowResultActivity.class)
                        .putExtra("SCAN_CONTENTS", "https://qr.example/")).setup().get();
        // Each message's obj must be JSON text. A bad cast or parse becomes an AssertionError
        // thrown on the looper instead of a report being dropped without notice.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    reports.add(new JSONObject((String) msg.obj));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        // getInstance and nfcPayTaskInit both run before any task call. The screen serves as the
        // context, and the handler is where every report below arrives.
        task = NfcPayTask.getInstance(screen);
        task.nfcPayTaskInit(screen, handler, 3);
    }

    @After
    public void tearDown() {
        PortalServer.stop();
    }

    /**
     * Fails with "no report" if none arrives within the 15000 ms given to Phone.idleUntil;
     * otherwise it pops the oldest report.
     */
    private JSONObject report() {
        assertTrue("no report", Phone.idleUntil(() -> !reports.isEmpty(), 15000));
        return reports.remove(0);
    }

    /**
     * The whole report text is the failure message for status and detail, so a mismatch shows what
     * actually arrived.
     */
    private static void assertReport(JSONObject r, int status, int detail, String memo) throws Exception {
        assertEquals(r.toString(), status, r.getInt("resultStatus"));
        assertEquals(r.toString(), detail, r.getInt("detailedCode"));
        assertEquals(memo, r.getString("memo"));
    }

    @Test
    public void minipayPayInitThenGetMinipayOrderForAKnownAndAnUnknownOrder() throws Exception {
        task.minipayPayInit();
        assertReport(report(), 36864, 5, "初始化消费成功");
        task.getMinipayOrder("201612170000001");
        JSONObject r = report();
        assertEquals(r.toString(), 36864, r.getInt("resultStatus"));
        assertEquals(4, r.getInt("detailedCode"));
        // For a found order the memo is the portal's full reply as JSON text, so it is parsed a
        // second time: statusCode, then a data object with merName and orderAmount.
        JSONObject order = new JSONObject(r.getString("memo"));
        assertEquals("000000", order.getString("statusCode"));
        assertEquals("星河便利店", order.getJSONObject("data").getString("merName"));
        assertEquals("1000", order.getJSONObject("data").getString("orderAmount"));

        // An order number the portal does not know gives status 36866 with detail 11 instead of 4,
        // and a plain-text memo.
        task.getMinipayOrder("209900000000000");
        assertReport(report(), 36866, 11, "订单获取失败");
    }

    @Test
    public void aKeyThePortalCannotReadEndsTheInitWithTheFailureAlone() throws Exception {
        // The old value is saved so finally can restore it. The replacement is the upper-case hex
        // of a fresh 2048-bit RSA public key in its X.509 encoding, a key the portal does not
        // hold.
        String key = System.getProperty("nfcpay.portal.pubkey");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        System.setProperty("nfcpay.portal.pubkey", JWBaseUtil.byte2hex(generator.generateKeyPair().getPublic().getEncoded()));
        try {
            task.minipayPayInit();
            assertReport(report(), 36866, 11, "服务器链接异常");
            // The result is ignored because this wait is meant to run out: after 1000 ms, no
            // second report may follow the failure.
            Phone.idleUntil(() -> !reports.isEmpty(), 1000);
            assertTrue(reports.toString(), reports.isEmpty());
        } finally {
            System.setProperty("nfcpay.portal.pubkey", key);
        }
    }

    @Test
    public void uploadInfoEndsWithTheText() throws Exception {
        // The text given to uploadInfo comes back unchanged as the memo.
        task.uploadInfo(2, "卡片已移开");
        assertReport(report(), 36866, -2, "卡片已移开");
    }
}
