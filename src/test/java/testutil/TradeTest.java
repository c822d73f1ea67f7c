package testutil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.CardShadow;
import standin.Cards;
import standin.PaymentHost;

/** Base of the trade screens' tests: the payment host up for the class; the cards reset and NFC on for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardShadow.class)
public abstract class TradeTest {

    @BeforeClass
    public static void startHost() throws Exception {
        PaymentHost.start();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        PaymentHost.stop();
    }

    @Before
    public void setUp() {
        Cards.reset();
        Phone.nfc(true);
    }
}
