package com.tsg.sec.channel;

import android.content.Context;

/**
 * Stands in for the secure-channel SDK's factory: hands out the one channel of the process.
 */
public class CTSGSecChannelFactory {

    private static CTSGSecChannelImpl sChannel;

    public static synchronized CTSGSecChannelImpl getCTSGSecChannelIntance(Context context) {
        if (sChannel == null) {
            sChannel = new CTSGSecChannelImpl();
        }
        return sChannel;
    }
}
