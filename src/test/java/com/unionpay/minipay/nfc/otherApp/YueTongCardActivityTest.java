/*
 * Runs YueTongCardActivity through card taps. validated() opens the screen, taps the toll card and
 * waits for the dialog with its number, balance and charge limits. One test picks an amount, pays
 * with the debit card and PIN, taps the toll card again and checks the new purse balance. The
 * other offers a decimal amount and then an empty one, and checks the purse stays at 5000.
 */
package com.unionpay.minipay.nfc.otherApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import com.unionpay.minipay.nfc.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.Cards;
import testutil.Phone;
import testutil.TradeTest;

/** YueTong validate and charge, the bank card paying and the toll card swapped in and out. */
@SuppressWarnings("deprecation")
public class YueTongCardActivityTest extends TradeTest {

    /** The screen, the toll card tapped, until the dialog with its number, balance and limits. */
    private static ActivityController<YueTongCardActivity> validated() {
        // setup alone shows the prompt asking for the toll card. The card then arrives through
        // newIntent, and the info dialog is awaited for up to 20000 ms.
        ActivityController<YueTongCardActivity> c = Robolectric.buildActivity(YueTongCardActivity.class).setup();
        assertEquals("请刷粤通卡", Phone.progress());
        c.newIntent(Cards.tap("yuetong"));
        assertTrue(Phone.idleUntil(() -> Phone.dialog() != null && Phone.dialog().contains("粤通卡卡号"), 20000));
        return c;
    }

    @Test
    public void chargeSwapsCardsAndLoadsTheTollCard() throws Exception {
        ActivityController<YueTongCardActivity> c = validated();
        YueTongCardActivity a = c.get();
        // purseBalance counts hundredths: the card starts at 5000, shown as 50.00, with charges
        // allowed from 10.00 to 500.00.
        assertEquals("\n粤通卡卡号:4401123456789012\n当前余额:50.00(元)\n最低充值:10.00(元)\n最高充值:500.00(元)",
                Phone.dialog());

        ((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rb_input_ec_amount_chooseAmount2))
                .setChecked(true);
        // Choice 2 is the 100.00 seen in the final dialog; BUTTON_NEGATIVE confirms the amount.
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        // Order of steps: bank card, then PIN, then the toll card again to receive the charge.
        Phone.tapWhenAsked(c, "请刷您的银行卡", "debit");
        assertTrue("no PIN pad", Phone.idleUntil(() -> Phone.pinPad(a) != null, 20000));
        Phone.enterPin(a, "123456");
        Phone.tapWhenAsked(c, "请刷您的粤通卡", "yuetong");

        assertTrue(Phone.idleUntil(() -> Phone.dialog() != null && Phone.dialog().contains("充值后余额"), 20000));
        assertEquals("\n粤通卡充值成功\n\n充值金额:100.00(元)\n充值前余额:50.00(元)\n充值后余额:150.00(元)", Phone.dialog());
        // 50.00 + 100.00 = 150.00, stored as 15000.
        assertEquals(15000, Cards.get("yuetong").purseBalance);
    }

    @Test
    public void aDecimalOrEmptyAmountChargesNothing() {
        validated();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_input_ec_amount_input)).setText("12.5");
        // 12.5 is not a whole amount, so confirming charges nothing and the purse stays at 5000.
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(5000, Cards.get("yuetong").purseBalance);

        YueTongCardActivity a = validated().get();
        // Confirming with no amount typed shows a toast and finishes the screen, and the card is
        // left untouched.
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("请输入充值金额", Phone.toast());
        assertTrue(a.isFinishing());
        assertEquals(5000, Cards.get("yuetong").purseBalance);
    }
}
