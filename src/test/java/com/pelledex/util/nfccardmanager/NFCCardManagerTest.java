/*
 * Checks NFCCardManager against cards from Cards, with CardShadow registered as a Robolectric
 * shadow. It covers PAN reading, the error strings for a card without the application or a card
 * taken away, which purchase results give the host a cryptogram, and a PIN given ahead of its
 * step. Results are strings that NFCCardManagerUtil splits into a code and data.
 */
package com.pelledex.util.nfccardmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.CardShadow;
import standin.Cards;

/** The PBOC and TLV rules the card reads and the online trade rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardShadow.class)
public class NFCCardManagerTest {
    // 7E41 purchase start: amount 10.00, date, time
    private static final String PURCHASE = "7E41000018" + "000000001000" + "250101" + "120000";
    // 7E43 host balance start: zero amount, date, time
    private static final String BALANCE = "7E43000018" + "000000000000" + "261217" + "120000";

    /**
     * Resets the cards before every test, so state left by one test's taps does not reach the
     * next.
     */
    @Before
    public void cards() {
        Cards.reset();
    }

    /**
     * Each tap builds a new manager, but only after initNfcEnvironment accepts the tapped card
     * with 0.
     */
    private static NFCCardManager tap(String card) {
        assertEquals(0, NFCCardManager.initNfcEnvironment(Cards.tap(card)));
        return new NFCCardManager(1);
    }

    /**
     * Joins code and data with a space: "2 ERR_SELECTAPP" is code 2, data ERR_SELECTAPP.
     */
    private static String code(String result) {
        return NFCCardManagerUtil.getNFCCardResultCode(result) + " " + NFCCardManagerUtil.getNFCCardResultData(result);
    }

    @Test
    public void panDropsTheFPaddingOfTag5A() {
        NFCCardManager manager = tap("debit");
        // The 19-digit PAN has odd length, so tag 5A pads it with one F to 20 hex digits, that is
        // 10 bytes. The offline info drops the F. After "2&" comes EMV tag 9F02, length 06, amount
        // 000000001000, the same 10.00 as PURCHASE.
        assertEquals("6222021234567890123", manager.getCardOffLineInfoSimple(2));
        assertEquals("6222021234567890123F", manager.getMapForOnlineStartTrade("2&9F0206000000001000").get("5A"));
    }

    @Test
    public void aCardWithoutTheAppOrAwayFromThePhoneGivesTheErrString() {
        NFCCardManager manager = tap("yuetong");
        // The online map reports the same select failure under its ResultCode key.
        assertEquals("2 ERR_SELECTAPP", code(manager.getCardOffLineInfo(2)));
        assertEquals("ERR_SELECTAPP", manager.getMapForOnlineStartTrade("2&9F0206000000001000").get("ResultCode"));
        // The same manager, after removal: the simple call returns the bare error string, and
        // tradeProcess wraps it with a code.
        Cards.remove();
        assertEquals("ERR_NFCCONNECT", manager.getCardOffLineInfoSimple(1));
        assertEquals("2 ERR_NFCCONNECT", code(manager.tradeProcess("7E42000000")));
        // the terminal info step asks the user to tap a card (code 4)
        assertEquals("4 ERR_NFCCONNECT", code(manager.tradeProcess("7E10000100")));
    }

    @Test
    public void onlyACardAskingToGoOnlineGivesTheHostAnArqc() {
        String declined = tap("declining").tradeProcess(PURCHASE);
        assertEquals("2 ERR_GENERATEACREFUSECONNECTHOST", code(declined));

        // The data starts "02" and holds EMV tag 9F27, length 01, value 80, the cryptogram
        // information that marks an ARQC.
        String online = NFCCardManagerUtil.getNFCCardResultData(tap("debit").tradeProcess(PURCHASE));
        assertTrue(online, online.startsWith("02") && online.contains("9F270180"));
    }

    @Test
    public void aPinTypedBeforeItsStepWaitsForItAndForTheNamedCard() {
        NFCCardManager manager = tap("debit");
        // After the balance start the code is 7; the 7E43000100 step then asks for the PIN with
        // code 3.
        manager.startTrade("{\"trade_type\":\"03\"}", 1);
        assertEquals("7", code(manager.tradeProcess(BALANCE)).substring(0, 1));
        assertEquals("3 请输入PIN", code(manager.tradeProcess("7E43000100")));

        // the next trade names another card, and its PIN comes before its PIN step
        manager.startTrade("{\"trade_type\":\"03\",\"expectPan\":\"6225881234567890\"}", 1);
        // The early PIN is accepted with STR_OK. At the PIN step the result is code 2 rather than
        // a code-3 prompt, because the debit card's PAN 6222021234567890123 differs from
        // expectPan.
        assertEquals("2 STR_OK", code(manager.setPin("0123456789ABCDEF")));
        assertEquals("7", code(manager.tradeProcess(BALANCE)).substring(0, 1));
        assertEquals("2 交易卡号与指定卡号不符", code(manager.tradeProcess("7E43000100")));
    }
}
