package com.unionpay.minipay.nfc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
