/*
 * Runs the EC load flow end to end. The load helper opens the amount dialog, confirms it, and taps
 * the debit card when the prompt appears. The tests then check the balance read back after the
 * PIN, the refusal of an amount outside the range, an empty amount, and a trade type the pay task
 * does not support.
 */
package com.unionpay.minipay.nfc.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.pelledex.minipaynfc.paytask.NfcPayTask;
import com.unionpay.minipay.nfc.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.Cards;
import testutil.Phone;
import testutil.TradeTest;

/** EC load from the EC screen; the host's issuer script writes the new offline balance. */
public class TransactionECActivityTest extends TradeTest {

    /** 圈存, the amount in yuan, 确定, then the debit card when asked. */
    private static ActivityController<TransactionECActivity> load(String yuan) throws Exception {
        ActivityController<TransactionECActivity> c = Robolectric.buildActivity(TransactionECActivity.class).setup();
        c.get().findViewById(R.id.tv_transaction_ec_activity_load).performClick();
        AlertDialog amount = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) amount.findViewById(R.id.et_input_ec_amount_input)).setText(yuan);
        // The amount dialog is confirmed with its negative button, which is the button that starts
        // the load; the empty-amount test below presses the same button.
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        Phone.tapWhenAsked(c, "请刷您的IC卡", "debit");
        return c;
    }

    @Test
    public void loadInRangeShowsTheBalanceReadBackFromTheCard() throws Exception {
        TransactionECActivity a = load("50").get();
        assertTrue("no PIN pad", Phone.idleUntil(() -> Phone.pinPad(a) != null, 20000));
        Phone.enterPin(a, "123456");
        TextView balance = a.findViewById(R.id.tv_transaction_ec_activity_balance);
        assertTrue(Phone.idleUntil(() -> balance.getText().toString().startsWith("您圈存后"), 20000));
        // 50 yuan on the debit card's 100.00 gives 150.00, and the card model itself now holds
        // 15000 fen, written by the host's issuer script.
        assertEquals("您圈存后的电子现金余额:￥150.00", balance.getText().toString());
        assertEquals(15000, Cards.get("debit").ecBalance);
    }

    @Test
    public void loadAboveWhatTheLimitLeavesIsRefusedByTheCardsRange() throws Exception {
        TransactionECActivity a = load("401").get();
        // 401 is one yuan above the 400.00 bound given in the refusal, so the card keeps its 10000
        // fen and no PIN pad is ever shown.
        assertTrue(Phone.idleUntil(() -> Phone.dialog() != null && Phone.dialog().startsWith("圈存金额"), 20000));
        assertEquals("圈存金额应在：1.00~400.00", Phone.dialog());
        assertEquals(10000, Cards.get("debit").ecBalance);
        assertTrue(Phone.pinPad(a) == null);
    }

    @Test
    public void anEmptyAmountStartsNoLoad() {
        TransactionECActivity a = Robolectric.buildActivity(TransactionECActivity.class).setup().get();
        View load = a.findViewById(R.id.tv_transaction_ec_activity_load);
        load.performClick();
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        // The load view still showing and no progress dialog up mean no trade was started for the
        // empty amount.
        assertTrue(load.isShown());
        assertTrue(Phone.progress() == null);
    }

    @Test
    public void aTradeTypeThePayTaskDoesNotKnowStartsNothing() {
        TransactionECActivity a = Robolectric.buildActivity(TransactionECActivity.class).setup().get();
        // Calls the pay task directly with trade type 07 in its JSON; the only expected result is
        // the unsupported-type alert.
        NfcPayTask.getInstance(a).tradeTaskNoPin("{\"trade_type\":\"07\"}");
        assertTrue(Phone.idleUntil(() -> "不支持的交易类型".equals(Phone.dialog()), 20000));
    }
}
