/*
 * Robolectric tests for the start, home and other-apps screens. MainActivity opens HomeActivity
 * and finishes only when NFC is on. With NFC missing or off it shows a toast instead. Home's tiles
 * open their screens or show a "coming soon" toast, trade tiles are blocked while NFC is off, and
 * back asks for confirmation before quitting. The helpers started and tap turn the next started
 * intent into a class name, or null when no screen was started.
 */
package com.unionpay.minipay.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import com.unionpay.minipay.nfc.otherApp.OtherAppActivity;
import com.unionpay.minipay.nfc.otherApp.YueTongCardActivity;
import com.unionpay.minipay.nfc.transaction.TransactionBalanceActivity;
import com.unionpay.minipay.nfc.transaction.TransactionECActivity;
import com.unionpay.minipay.nfc.transaction.TransactionTransferActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import testutil.Phone;

/** Start, home, other apps. */
@RunWith(RobolectricTestRunner.class)
public class StartHomeOtherTest {

    /** The activity the intent names, or null for no intent. */
    private static String started(Intent intent) {
        // getNextStartedActivity gives null when nothing was started, so null means the click
        // opened no screen.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Clicks the view and returns the activity it started, or null. */
    private static String tap(Activity activity, View view) {
        // getNextStartedActivity removes the intent it returns, so each tap sees only what its own
        // click started.
        view.performClick();
        return started(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startWithNfcOnOpensHomeAndFinishes() {
        Phone.nfc(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With NFC on, MainActivity hands over to home, finishes itself and shows no toast.
        assertEquals(HomeActivity.class.getName(), started(shadowOf(main).getNextStartedActivity()));
        assertTrue(main.isFinishing());
        assertNull(Phone.toast());
    }

    @Test
    public void startTellsWhenNfcIsMissing() {
        // No Phone.nfc call means the device has no NFC at all. That is a different case from
        // Phone.nfc(false), where NFC is present but off, and each gives its own toast.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("该移动设备不支持NFC", Phone.toast());
    }

    @Test
    public void startTellsWhenNfcIsOff() {
        Phone.nfc(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("NFC未开启", Phone.toast());
    }

    @Test
    public void homeTilesOpenTheirScreensAndBackAsksBeforeLeaving() {
        Phone.nfc(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(TransactionTransferActivity.class.getName(), tap(home, home.findViewById(R.id.ll_home_layout_1_transfer)));
        assertEquals(TransactionBalanceActivity.class.getName(), tap(home, home.findViewById(R.id.ll_home_layout_1_balance)));
        assertEquals(TransactionECActivity.class.getName(), tap(home, home.findViewById(R.id.ll_home_layout_1_ec)));
        assertEquals(OtherAppActivity.class.getName(), tap(home, home.findViewById(R.id.ll_home_layout_1_other_apps)));

        // Latest transactions and latest messages both open nothing. A count of 2 shows that the
        // second click showed a toast of its own.
        assertNull(tap(home, home.findViewById(R.id.ll_home_layout_1_latest_trans)));
        assertEquals("敬请期待", Phone.toast());
        assertNull(tap(home, home.findViewById(R.id.ll_home_layout_1_latest_message)));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("敬请期待", Phone.toast());

        // onKeyDown returns true for back, so the key is consumed and the dialog decides whether
        // the screen leaves.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("确认退出吗？", Phone.dialog());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Positive carries 取消 (cancel) and negative 确定 (confirm), so the confirming press is
        // BUTTON_NEGATIVE, and that press finishes home.
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeTradeTilesStayWhileNfcIsOff() {
        // With NFC off, a trade tile opens nothing and shows a toast, while the other-apps tile
        // still opens its screen.
        Phone.nfc(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(tap(home, home.findViewById(R.id.ll_home_layout_1_balance)));
        assertEquals("NFC未开启", Phone.toast());
        assertEquals(OtherAppActivity.class.getName(), tap(home, home.findViewById(R.id.ll_home_layout_1_other_apps)));
    }

    @Test
    public void otherAppsOpenYueTongToastPetroAndGoBack() {
        Phone.nfc(true);
        OtherAppActivity other = Robolectric.buildActivity(OtherAppActivity.class).setup().get();
        assertEquals(YueTongCardActivity.class.getName(), tap(other, other.findViewById(R.id.ll_other_app_yuetongcard)));
        // The petro tile opens nothing and shows the same toast as home's unfinished tiles.
        assertNull(tap(other, other.findViewById(R.id.ll_other_app_china_petro)));
        assertEquals("敬请期待", Phone.toast());
        // The back button is inside the header view, so it is looked up through the header first.
        other.findViewById(R.id.other_app_activity_header).findViewById(R.id.btn_activity_header_back).performClick();
        assertTrue(other.isFinishing());
    }
}
