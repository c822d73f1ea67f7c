/*
 * Tests the transfer screen. The helper taps the credit card to fill the transfer-in number,
 * enters the amount, taps the debit card at the transfer-out prompt, accepts the host's
 * confirmation and types the PIN. One test expects the success toast and the activity finishing.
 * The other goes through the checks on typed input and an account the host does not know.
 */
package com.unionpay.minipay.nfc.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import com.unionpay.minipay.nfc.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import standin.Cards;
import testutil.Phone;
import testutil.TradeTest;

/** Transfer from the transfer screen; the host names the transfer-in account, the user confirms. */
public class TransactionTransferActivityTest extends TradeTest {

    /** The credit card tapped as the transfer-in card, the amount, 确定, the debit card as transfer-out, 确定, the PIN. */
    private static TransactionTransferActivity transfer(String yuan) throws Exception {
        ActivityController<TransactionTransferActivity> c = Robolectric.buildActivity(TransactionTransferActivity.class).setup();
        TransactionTransferActivity a = c.get();
        a.findViewById(R.id.tv_transaction_transfer_activity_input_nfcCardNo).performClick();
        c.newIntent(Cards.tap("credit"));
        // The tapped card's number is shown in groups of four, while the host's confirmation
        // further down shows it without spaces.
        assertEquals("6225 8812 3456 7890",
                ((EditText) a.findViewById(R.id.et_transaction_transfer_activity_input_cardNo)).getText().toString());
        Cards.remove();
        ((EditText) a.findViewById(R.id.et_transaction_transfer_activity_input_amount)).setText(yuan);
        a.findViewById(R.id.tv_transaction_transfer_activity_enter).performClick();
        Phone.tapWhenAsked(c, "请刷您的转出卡", "debit");
        assertTrue(Phone.idleUntil(() -> Phone.dialog() != null && Phone.dialog().startsWith("转账确认"), 20000));
        // The confirmation ends with a newline and shows the amount with .00 added, so an amount
        // of "100" reads 转账金额：100.00.
        assertEquals("转账确认\n转入卡号：6225881234567890\n持卡人姓名：李四\n转账金额：" + yuan + ".00\n", Phone.dialog());
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue("no PIN pad", Phone.idleUntil(() -> Phone.pinPad(a) != null, 20000));
        Phone.enterPin(a, "123456");
        return a;
    }

    @Test
    public void confirmedTransferEndsWithItsToast() throws Exception {
        TransactionTransferActivity a = transfer("100");
        assertTrue(Phone.idleUntil(() -> "转账成功".equals(Phone.toast()), 20000));
        assertTrue(a.isFinishing());
    }

    @Test
    public void typedNumberAndAmountAreCheckedAndAnUnknownAccountIsRefused() throws Exception {
        TransactionTransferActivity a = Robolectric.buildActivity(TransactionTransferActivity.class).setup().get();
        EditText cardNo = a.findViewById(R.id.et_transaction_transfer_activity_input_cardNo);
        View enter = a.findViewById(R.id.tv_transaction_transfer_activity_enter);
        // The checks run in order: an empty card number is reported before an empty amount. The
        // number is regrouped as it is set, so 13 digits show as 6217 0012 3456 7.
        enter.performClick();
        assertEquals("请输入卡号", Phone.toast());
        cardNo.setText("6217001234567");
        assertEquals("6217 0012 3456 7", cardNo.getText().toString());
        enter.performClick();
        assertEquals("请输入金额", Phone.toast());
        ((EditText) a.findViewById(R.id.et_transaction_transfer_activity_input_amount)).setText("100");
        enter.performClick();
        // The host has no account for this number, so an alert is shown and the screen stays open.
        assertTrue(Phone.idleUntil(() -> "转入账户不存在".equals(Phone.dialog()), 20000));
        assertTrue(!a.isFinishing());
    }
}
