/*
 * Checks that tapping a bank card on the transfer screen fills the card-number field spaced in
 * fours. A tap of the yuetong card shows an error toast and leaves the number from the earlier tap
 * in place.
 */
package com.unionpay.minipay.nfc.transaction;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import com.unionpay.minipay.nfc.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import standin.CardShadow;
import standin.Cards;
import testutil.Phone;

/** A tapped bank card fills the transfer-in card number; a card without a bank app does not. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardShadow.class)
public class TransferCardTapTest {

    @Test
    public void tappedBankCardFillsTheCardNumberInFours() {
        Phone.nfc(true);
        Cards.reset();
        ActivityController<TransactionTransferActivity> screen =
                Robolectric.buildActivity(TransactionTransferActivity.class).setup();
        EditText cardNo = screen.get().findViewById(R.id.et_transaction_transfer_activity_input_cardNo);

        screen.newIntent(Cards.tap("credit"));
        assertEquals("6225 8812 3456 7890", cardNo.getText().toString());

        // The refused tap shows 刷卡有误 and does not clear the field, so the credit card's number is
        // still shown.
        screen.newIntent(Cards.tap("yuetong"));
        assertEquals("刷卡有误", Phone.toast());
        assertEquals("6225 8812 3456 7890", cardNo.getText().toString());
    }
}
