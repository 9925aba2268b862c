/*
 * Supplies the properties stream for AbstractStaticProperties from the bundled assets. install is
 * called in DPMobileApplication.onCreate after the asset manager is stored and before load runs.
 */
package com.cyvevex.digipass.mobile.android.core;

import java.io.InputStream;

import unnamed.FlowException;
import unnamed.AbstractStaticProperties;

/**
 * Reads the static properties from the file "conf/static.properties" in the
 * application's assets.
 */
public final class StaticPropertiesLoader extends AbstractStaticProperties {

    public static void install() {
        instance = new StaticPropertiesLoader();
    }

    @Override
    protected final InputStream openStream() throws FlowException {
        try {
            return DPMobileApplication.getAssetManager().open("conf/static.properties");
        } catch (Exception e) {
            // Any failure, including an unset asset manager, surfaces as a FlowException with the
            // cause kept.
            throw new FlowException("Unable to read static properties file", e);
        }
    }
}
