/*
 * End-to-end scan-to-pay tests with PortalServer, QrServer and PaymentHost running, NFC on, camera
 * permission granted and one back camera registered. The first test goes from home's purchase
 * button into CaptureActivity. It feeds the scanner a generated preview frame, then opens the bill
 * in ShowResultActivity, joins the discount and pays by card and PIN. The other tests hand
 * ShowResultActivity scan text directly. They cover how the tn parameter is picked, unknown
 * orders, a used-up discount and a failed random-number fetch. QrServer.state shows whether an
 * order was reported as scanned or done.
 */
package com.unionpay.minipay.nfc.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.unionpay.minipay.nfc.HomeActivity;
import com.unionpay.minipay.nfc.R;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import standin.Cards;
import standin.PaymentHost;
import standin.PortalServer;
import standin.QrServer;
import testutil.Phone;

/** Scan to pay, from the home screen's purchase button to 消费成功; then the order screen's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.CardShadow.class)
@SuppressWarnings("deprecation")
public class ScanToPayTest {
    /**
     * Order numbers the portal knows: one with a working discount that takes 10.00 to 8.00, one
     * whose discount is used up, at 25.50, and one of 0.05 with no discounts.
     */
    static final String WITH_DISCOUNT = "201612170000001", USED_UP = "201612170000002", SMALL = "201612170000003";

    @Before
    public void setUp() throws Exception {
        PortalServer.start();
        QrServer.start();
        PaymentHost.start();
        Cards.reset();
        Phone.nfc(true);
        // The granted permission lets CaptureActivity.onResume open the camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // openCamera only uses a back-facing camera and finishes when none opens, so camera 0 is
        // registered as back-facing.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() throws Exception {
        PortalServer.stop();
        QrServer.stop();
        PaymentHost.stop();
    }

    /** Home's purchase button: the key exchange with the portal, then the scanner is asked for. */
    private Intent purchaseButton() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.iv_home_purchase).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        assertTrue("no scanner", Phone.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 15000));
        return shadowOf(home).getNextStartedActivity();
    }

    /** An NV21 preview frame showing the QR code of text. */
    private static byte[] frame(String text, int w, int h) throws Exception {
        // The code is drawn at the preview's own size, so onPreviewFrame reads it with no scaling.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
        // An NV21 frame is the w×h luminance plane plus half as much chroma: 640×480 gives 307200
        // + 153600 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 is neutral chroma; only the luminance plane carries the code.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Dark modules become 0 and light ones 255. The cast stores 255 as byte -1, which
                // PlanarYUVLuminanceSource reads as unsigned 255.
                nv21[y * w + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return nv21;
    }

    /**
     * Skips the scanner and starts the bill screen with text, just as CaptureActivity passes it
     * under SCAN_CONTENTS.
     */
    private static ActivityController<ShowResultActivity> scanned(String content) {
        return Robolectric.buildActivity(ShowResultActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ShowResultActivity.class).putExtra("SCAN_CONTENTS", content)).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean billShown(Activity a) {
        return shown(a, R.id.ll_create_qrcode_billInfo);
    }

    @Test
    public void scanJoinTheDiscountAndPay() throws Exception {
        Intent scan = purchaseButton();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The private camera field gives the preview size and the camera whose preview callback is
        // driven.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One frame with a readable code is enough: onPreviewFrame starts the bill screen and
        // finishes the scanner.
        shadowOf(camera).invokePreviewCallback(frame("https://qr.example/pay?tn=" + WITH_DISCOUNT, size.width, size.height));
        Intent result = shadowOf(scanner).getNextStartedActivity();
        assertEquals("https://qr.example/pay?tn=" + WITH_DISCOUNT, result.getStringExtra("SCAN_CONTENTS"));
        assertTrue(scanner.isFinishing());

        ActivityController<ShowResultActivity> c = Robolectric.buildActivity(ShowResultActivity.class, result).setup();
        ShowResultActivity bill = c.get();
        // The bill shows once the order is fetched, and QrServer records the order as scanned.
        assertTrue(Phone.idleUntil(() -> billShown(bill) && "scanned".equals(QrServer.state(WITH_DISCOUNT)), 15000));
        // The date is shown with dots between its parts and two spaces before the time; the
        // transaction number is SH followed by the same digits.
        assertEquals("2026.12.17  09:30:15", text(bill, R.id.tv_create_qrcode_activity_transDate));
        assertEquals("SH20261217093015", text(bill, R.id.tv_create_qrcode_activity_transNum));
        assertEquals("星河便利店", text(bill, R.id.tv_create_qrcode_activity_merchName));
        assertEquals("￥10.00", text(bill, R.id.tv_create_qrcode_activity_transAmount));

        bill.findViewById(R.id.cb_create_qrcode_activity_joinDiscount).performClick();
        // Joining the discount gives 10.00 − 2.00 = 8.00, shown as the new amount.
        assertEquals("￥8.00", text(bill, R.id.tv_create_qrcode_activity_newAmount));
        assertTrue(shown(bill, R.id.tv_create_qrcode_activity_newAmount));

        bill.findViewById(R.id.tv_create_qrcode_commit).performClick();
        // Commit asks for the IC card, then the PIN pad appears on the bill screen, and QrServer
        // finally records the order as done.
        Phone.tapWhenAsked(c, "请刷您的IC卡", "debit");
        assertTrue("no PIN pad", Phone.idleUntil(() -> Phone.pinPad(bill) != null, 20000));
        Phone.enterPin(bill, "123456");
        assertTrue(Phone.idleUntil(() -> "消费成功".equals(Phone.dialog()) && "done".equals(QrServer.state(WITH_DISCOUNT)), 20000));
    }

    @Test
    public void tnIsTheFirstNonEmptyOneAfterTheQuestionMark() throws Exception {
        purchaseButton();
        // The first tn is empty and is skipped, and a=1 is not tn, so SMALL is used. WITH_DISCOUNT
        // after it is never sent, which is why its state stays null.
        ShowResultActivity a = scanned("https://qr.example/pay?tn=&a=1&tn=" + SMALL + "&tn=" + WITH_DISCOUNT).get();
        assertTrue(Phone.idleUntil(() -> billShown(a) && "scanned".equals(QrServer.state(SMALL)), 15000));
        assertEquals("SH20261217142008", text(a, R.id.tv_create_qrcode_activity_transNum));
        assertEquals("2026.12.17  14:20:08", text(a, R.id.tv_create_qrcode_activity_transDate));
        assertEquals("￥0.05", text(a, R.id.tv_create_qrcode_activity_transAmount));
        assertTrue("an order without discounts offers none", !shown(a, R.id.ll_create_qrcode_activity_promotion));
        assertNull(QrServer.state(WITH_DISCOUNT));

        // None of these has a usable tn: an empty value, no parameters, no question mark, or a
        // name that only ends in tn. Each shows the other-info panel and no bill.
        for (String other : new String[] {"https://qr.example/pay?tn=", "https://qr.example/pay?", "tn=" + SMALL,
                "https://qr.example/pay?a=1&xtn=" + SMALL}) {
            ShowResultActivity o = scanned(other).get();
            assertTrue(other, shown(o, R.id.ll_create_qrcode_otherInfo) && !billShown(o));
        }
        ShowResultActivity other = scanned("no code").get();
        // For text that is not an order, retry opens the scanner again and cancel just closes;
        // both finish this screen.
        other.findViewById(R.id.tv_create_qrcode_retry).performClick();
        assertEquals(CaptureActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());
        other = scanned("no code").get();
        other.findViewById(R.id.tv_create_qrcode_cancel).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void unknownOrderKeepsTheBillHidden() throws Exception {
        purchaseButton();
        // Once the loading dialog closes, neither the bill nor the other-info panel is shown, and
        // QrServer never hears of the order.
        ShowResultActivity a = scanned("https://qr.example/pay?tn=209900000000000").get();
        assertTrue(Phone.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 15000));
        assertTrue(!billShown(a) && !shown(a, R.id.ll_create_qrcode_otherInfo));
        assertNull(QrServer.state("209900000000000"));
    }

    @Test
    public void usedUpDiscountShowsItsTextAndKeepsTheAmount() throws Exception {
        purchaseButton();
        ShowResultActivity a = scanned("https://qr.example/pay?tn=" + USED_UP).get();
        assertTrue(Phone.idleUntil(() -> billShown(a), 15000));
        assertEquals("￥25.50", text(a, R.id.tv_create_qrcode_activity_transAmount));
        View join = a.findViewById(R.id.cb_create_qrcode_activity_joinDiscount);
        // A used-up discount shows the portal's message, and the new amount stays at the original
        // 25.50. Unjoining hides both the message and the amount.
        join.performClick();
        assertEquals("活动的名额已经用完。感谢您的参与。", text(a, R.id.tv_create_qrcode_activity_fail));
        assertTrue(shown(a, R.id.tv_create_qrcode_activity_fail));
        assertEquals("￥25.50", text(a, R.id.tv_create_qrcode_activity_newAmount));
        join.performClick();
        assertTrue(!shown(a, R.id.tv_create_qrcode_activity_fail) && !shown(a, R.id.tv_create_qrcode_activity_newAmount));
    }

    @Test
    public void aFailedRandomNumberLeavesTheOrderAmountWhole() throws Exception {
        purchaseButton();
        ShowResultActivity a = scanned("https://qr.example/pay?tn=" + WITH_DISCOUNT).get();
        assertTrue(Phone.idleUntil(() -> billShown(a), 15000));
        View join = a.findViewById(R.id.cb_create_qrcode_activity_joinDiscount);
        join.performClick();
        // With the portal stopped, the commit's random-number fetch fails; the test waits until
        // the dialog has closed.
        PortalServer.stop();
        a.findViewById(R.id.tv_create_qrcode_commit).performClick();
        assertTrue(Phone.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 15000));
        // Rejoining gives 8.00, not 6.00, which shows the failed commit did not already take the
        // discount off the stored 10.00.
        join.performClick();
        join.performClick();
        assertEquals("￥8.00", text(a, R.id.tv_create_qrcode_activity_newAmount));
    }
}
