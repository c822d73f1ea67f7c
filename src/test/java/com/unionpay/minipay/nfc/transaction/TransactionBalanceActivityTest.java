/*
 * Drives the balance screen through a host query: wait for the card prompt, tap the credit card,
 * work the PIN pad, then read the balances shown. The second test cancels the first prompt and
 * queries again, and requires that only progress dialogs were ever shown, so the abandoned query
 * raised no alert. TradeTest runs the payment host for the class and gives each test reset cards
 * and NFC switched on.
 */
package com.unionpay.minipay.nfc.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;
import com.unionpay.minipay.nfc.R;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import testutil.Phone;
import testutil.TradeTest;

/** The balance screen queries the host for the tapped card; the PIN pad it asks with. */
@SuppressWarnings("deprecation")
public class TransactionBalanceActivityTest extends TradeTest {

    /**
     * The pad is added to the window by the pay task, so its keys are found by resource name
     * through getIdentifier rather than by compiled R ids.
     */
    private static View key(View pad, String name) {
        return pad.findViewById(pad.getResources().getIdentifier(name, "id", pad.getContext().getPackageName()));
    }

    @Test
    public void tappedCardShowsTheAccountBalancesAfterThePin() throws Exception {
        ActivityController<TransactionBalanceActivity> c = Robolectric.buildActivity(TransactionBalanceActivity.class).setup();
        TransactionBalanceActivity a = c.get();
        Phone.tapWhenAsked(c, "请刷您的IC卡", "credit");
        assertTrue("no PIN pad", Phone.idleUntil(() -> Phone.pinPad(a) != null, 20000));

        View pad = Phone.pinPad(a);
        // The pad is shuffled, so the test checks that the ten keys show ten different labels
        // rather than a fixed order.
        Set<String> digits = new HashSet<>();
        for (int k = 0; k <= 9; k++) {
            digits.add(((TextView) key(pad, "digitkeypad_" + k)).getText().toString());
        }
        assertEquals(10, digits.size());
        TextView typed = (TextView) key(pad, "digitpadedittext");
        ShadowView.clickOn(key(pad, "digitkeypad_4"));
        ShadowView.clickOn(key(pad, "digitkeypad_7"));
        assertEquals(2, typed.getText().length());
        // Two digits and then two presses of the c key leave the field empty, so each c press
        // removes one character.
        ShadowView.clickOn(key(pad, "digitkeypad_c"));
        ShadowView.clickOn(key(pad, "digitkeypad_c"));
        assertEquals(0, typed.getText().length());
        assertFalse("OK waits for a digit", key(pad, "digitkeypad_ok").isEnabled());
        Phone.enterPin(a, "123456");

        TextView balance = a.findViewById(R.id.tv_transaction_balance_activity_balance);
        assertTrue(Phone.idleUntil(() -> balance.getText().length() > 0, 20000));
        assertEquals("可用余额:￥30000.00\n账面余额:￥8750.50", balance.getText().toString());
        assertTrue(Phone.pinPad(a) == null);
    }

    @Test
    public void askingAgainWhileTheCardIsAwaitedLeavesOnlyTheNewQuery() throws Exception {
        ActivityController<TransactionBalanceActivity> c = Robolectric.buildActivity(TransactionBalanceActivity.class).setup();
        TransactionBalanceActivity a = c.get();
        Phone.awaitCard(c, "请刷您的IC卡");
        // Cancelling the progress dialog abandons the first query while its trade thread is still
        // blocked in waitCard, which awaitCard checked.
        ShadowDialog.getLatestDialog().cancel();
        a.findViewById(R.id.tv_transaction_balance_activity_query).performClick();
        Phone.tapWhenAsked(c, "请刷您的IC卡", "credit");
        assertTrue("no PIN pad", Phone.idleUntil(() -> Phone.pinPad(a) != null, 20000));
        Phone.enterPin(a, "123456");

        TextView balance = a.findViewById(R.id.tv_transaction_balance_activity_balance);
        assertTrue(Phone.idleUntil(() -> balance.getText().length() > 0, 20000));
        // An alert raised late by the cancelled first query would be a non-progress dialog and
        // fail this check.
        assertTrue("the first query spoke up", ShadowDialog.getShownDialogs().stream().allMatch(d -> d instanceof ProgressDialog));
    }
}
