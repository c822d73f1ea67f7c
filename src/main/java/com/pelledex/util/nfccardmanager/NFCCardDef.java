package com.pelledex.util.nfccardmanager;

import java.util.Arrays;
import java.util.List;

/**
 * The error strings that the card layer and the trade directions return in place of data.
 */
public class NFCCardDef {

    public static final List<String> ERR_STRARRAY = Arrays.asList(
            "ERR_NFCINIT", // no NFC adapter, or no tag has been seen
            "ERR_NFCENVIRONMENT", // the tag is not an IsoDep card
            "ERR_NFCCONNECT", // the card could not be reached
            "ERR_SELECTAPP", // the card has no payment application
            "ERR_GPO", // GET PROCESSING OPTIONS refused
            "ERR_READRECORD", // a record named by the AFL could not be read
            "ERR_GETDATA", // GET DATA refused
            "ERR_CARDDATA", // a tag the trade needs is missing on the card
            "ERR_GENERATEAC", // GENERATE AC refused
            "ERR_EXTERNALAUTH", // the card refused the issuer authentication
            "ERR_TRADEAPDU", // a terminal command too short to read
            "ERR_APDUPARAMESCLAINS", // an unknown terminal command
            "ERR_APDUPARAMESP1P2", // unknown P1 P2 of a terminal command
            "ERR_PARAMESVALUE", // a value of a terminal command or trade start is wrong
            "ERR_GENERATEACREFUSECONNECTHOST", // the card did not ask to go online
            "交易卡号与指定卡号不符" // the card is not the one the trade names
    );
}
