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

    @Before
    public void cards() {
        Cards.reset();
    }

    private static NFCCardManager tap(String card) {
        assertEquals(0, NFCCardManager.initNfcEnvironment(Cards.tap(card)));
        return new NFCCardManager(1);
    }

    private static String code(String result) {
        return NFCCardManagerUtil.getNFCCardResultCode(result) + " " + NFCCardManagerUtil.getNFCCardResultData(result);
    }

    @Test
    public void panDropsTheFPaddingOfTag5A() {
        NFCCardManager manager = tap("debit");
        assertEquals("6222021234567890123", manager.getCardOffLineInfoSimple(2));
        assertEquals("6222021234567890123F", manager.getMapForOnlineStartTrade("2&9F0206000000001000").get("5A"));
    }

    @Test
    public void aCardWithoutTheAppOrAwayFromThePhoneGivesTheErrString() {
        NFCCardManager manager = tap("yuetong");
        assertEquals("2 ERR_SELECTAPP", code(manager.getCardOffLineInfo(2)));
        assertEquals("ERR_SELECTAPP", manager.getMapForOnlineStartTrade("2&9F0206000000001000").get("ResultCode"));
        Cards.remove();
        assertEquals("ERR_NFCCONNECT", manager.getCardOffLineInfoSimple(1));
        // the terminal info step asks the user to tap a card (code 4)
        assertEquals("4 ERR_NFCCONNECT", code(manager.tradeProcess("7E10000100")));
    }

    @Test
    public void onlyACardAskingToGoOnlineGivesTheHostAnArqc() {
        String declined = tap("declining").tradeProcess(PURCHASE);
        assertEquals("2 ERR_GENERATEACREFUSECONNECTHOST", code(declined));

        String online = NFCCardManagerUtil.getNFCCardResultData(tap("debit").tradeProcess(PURCHASE));
        assertTrue(online, online.startsWith("02") && online.contains("9F270180"));
    }

}
