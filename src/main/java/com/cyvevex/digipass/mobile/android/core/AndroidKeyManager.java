package com.cyvevex.digipass.mobile.android.core;

import unnamed.KeyManager;

/**
 * Device keys of the store: the legacy (primary) key is the telephony device id, which only the
 * legacy files of crypto version below 3 use; the current (fallback) key is the Android id, which
 * stays the same for the life of the install.
 */
public class AndroidKeyManager extends KeyManager {

    /**
     * Sets the shared instance. Must run before KeyManager.getInstance is used. Both keys are read
     * from DPMobileApplication each time they are asked for.
     */
    public static void install() {
        instance = new AndroidKeyManager();
    }

    @Override
    protected String getPrimaryKey() {
        return DPMobileApplication.getTelephonyDeviceId();
    }

    @Override
    protected String getFallbackKey() {
        return DPMobileApplication.getAndroidId();
    }
}
