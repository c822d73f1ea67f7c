/*
 * Checks that the EC load screen rereads the electronic-cash balance on each card tap delivered as
 * a new intent, so a second card replaces the first card's figure instead of leaving it.
 */
package com.unionpay.minipay.nfc.transaction;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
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

/** A card tapped on the EC load screen shows its own EC balance. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardShadow.class)
public class EcBalanceTapTest {

    @Test
    public void eachTappedCardShowsItsOwnEcBalance() {
        // NFC has to be present and on before the activity is built, and the cards go back to
        // their starting data so a balance changed by another test does not show here.
        Phone.nfc(true);
        Cards.reset();
        ActivityController<TransactionECActivity> screen = Robolectric.buildActivity(TransactionECActivity.class).setup();
        TextView balance = screen.get().findViewById(R.id.tv_transaction_ec_activity_balance);

        screen.newIntent(Cards.tap("debit"));
        assertEquals("电子现金余额:￥100.00", balance.getText().toString());
        screen.newIntent(Cards.tap("credit"));
        assertEquals("电子现金余额:￥25.00", balance.getText().toString());
    }
}
