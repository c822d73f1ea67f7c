package com.pelledex.util.nfccardmanager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and reads the result strings of the card layer:
 * {"outJson":{"outCode":code,"outData":data}}.
 */
public class NFCCardManagerUtil {

    public static String getJsonResultString(int outCode, String outData) {
        try {
            JSONObject outJson = new JSONObject();
            outJson.put("outCode", outCode);
            outJson.put("outData", outData);
            return new JSONObject().put("outJson", outJson).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The outCode of a result string, or -1 when the string is not one.
     */
    public static int getNFCCardResultCode(String result) {
        try {
            return new JSONObject(result).getJSONObject("outJson").getInt("outCode");
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * The outData of a result string, or null when it has none.
     */
    public static String getNFCCardResultData(String result) {
        try {
            return new JSONObject(result).getJSONObject("outJson").optString("outData", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
