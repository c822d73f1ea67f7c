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
        assertEquals("6225881234567890", tap("credit").getCardOffLineInfoSimple(2));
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

    @Test
    public void hostApprovalRunsTheEcLoadScriptOnTheCard() {
        NFCCardManager manager = tap("debit");
        manager.startTrade("{\"trade_type\":\"02\",\"trade_amount\":\"5000\"}", 3);
        // 7E40 start: amount (unused), date, time, 6 unused, minimum load 1.00
        String start = manager.tradeProcess("7E40000015" + "000000005000" + "250101" + "120000" + "000000" + "000000000100");
        assertTrue(start, NFCCardManagerUtil.getNFCCardResultData(start).startsWith("00000000500002"));

        String script = "9F180400000000" + "860F04DA9F790A" + "000000015000" + "11223344";
        // host accepts (00): 8A "00", ARPC, script 72 writing EC balance 150.00
        String host = "8A023030" + "910A" + "11223344556677883030" + "7218" + script;
        String done = NFCCardManagerUtil.getNFCCardResultData(manager.tradeProcess("7E40010000" + "00" + host));
        assertTrue(done, done.startsWith("00") && done.contains("9F270140") && done.contains("DF31052000000000"));
        assertEquals(15000, Cards.get("debit").ecBalance);
        assertEquals("000000015000", manager.getCardOffLineInfoSimple(1));
    }
}
