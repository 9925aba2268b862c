/*
 * Keeps process-wide static state (the current activity, the asset manager and the screen density)
 * and runs the startup chain in onCreate. The asset manager is stored first, then the static
 * properties loader is installed, loaded and applied, then platform, secure storage, file store,
 * services, components, resources and modules follow. An Exception anywhere stops the chain and is
 * kept in startError until setActivity can show it. The device-id getters and UiUtils helpers read
 * the activity, so setActivity must run before them.
 */
package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import unnamed.ComponentInitializer;
import unnamed.ModuleInitializer;
import unnamed.PlatformInitializer;
import unnamed.ResourceInitializer;
import unnamed.SecureFileStore;
import unnamed.SecureStorageProvider;
import unnamed.ServiceInitializer;
import unnamed.AbstractStaticProperties;

public class DPMobileApplication extends Application {
    private static Activity activity;

    private static AssetManager assetManager;

    /**
     * -1 means updateDensity has not run yet.
     */
    private static  int density = -1;

    /**
     * An error of onCreate, which runs before any activity is set; setActivity shows it.
     */
    private static Throwable startError;

    @Override
    public void onCreate() {
        super.onCreate();
        try {

            // Set before the loader runs, because StaticPropertiesLoader.openStream reads the
            // asset manager through getAssetManager.
            assetManager = this.getAssets();
            // Installs the asset-backed loader as instance ahead of load and apply.
            StaticPropertiesLoader.install();
            AbstractStaticProperties.load();
            AbstractStaticProperties.apply();
            PlatformInitializer.install();
            SecureStorageProvider.create(this);
            SecureFileStore.create(this);
            ServiceInitializer.install();
            ComponentInitializer.install();
            ResourceInitializer.install();
            ModuleInitializer.install();
        } catch (Exception e) {
            // Steps after the failing one are skipped.
            startError = e.fillInStackTrace();
        }
    }


    public static String getAndroidId() {
        // The activity is null until setActivity runs.
        return Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getTelephonyDeviceId() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        return deviceId;
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    public static void setActivity(Activity activity) {
        DPMobileApplication.activity = activity;
        if (startError != null) {
            UiUtils.showError(startError);
            // Cleared so the startup error is shown once, even if setActivity is called again.
            startError = null;
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void updateDensity(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Stored in dots per inch for UiUtils.dpToPx.
        density = metrics.densityDpi;
    }

    public static int getDensity() {
        return density;
    }


}
