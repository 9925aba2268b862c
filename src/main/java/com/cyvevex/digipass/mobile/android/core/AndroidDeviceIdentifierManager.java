package com.cyvevex.digipass.mobile.android.core;

import unnamed.AbstractDeviceIdentifierManager;

/**
 * The device identifier is the Android id.
 */
public class AndroidDeviceIdentifierManager extends AbstractDeviceIdentifierManager {

    /**
     * Must run before AbstractDeviceIdentifierManager.getInstance is first called, or getInstance
     * throws IllegalStateException.
     */
    public static void install() {
        instance = new AndroidDeviceIdentifierManager();
    }

    @Override
    protected String readIdentifier() {
        return DPMobileApplication.getAndroidId();
    }
}
