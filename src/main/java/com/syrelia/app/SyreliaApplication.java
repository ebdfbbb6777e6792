/*
 * Application subclass that sets up process-wide services at startup and keeps a few static values
 * that any class can read through getters and setters. onCreate initializes Firebase and Fresco,
 * saves the application context, builds the request and image caches, registers a connectivity
 * receiver, applies the app theme on e-ink devices and activates event logging. The context,
 * fragment manager and pages-per-session value are static, so they are shared by the whole
 * process, while the offline-reading flag belongs to the Application instance.
 */
package com.syrelia.app;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import androidx.fragment.app.FragmentManager;
import androidx.multidex.MultiDex;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.FirebaseApp;
import com.syrelia.app.pageturner.Configuration;
import com.syrelia.app.sync.NetworkChangeReceiver;
import com.syrelia.app.utils.cache.ImageCacheManager;
import com.syrelia.app.utils.cache.RequestManager;

public class SyreliaApplication extends Application {
    public static String DEVICE_ID;
    /**
     * 1024 * 1024 * 10 gives 10,485,760 bytes, a 10 MB disk budget for the image cache.
     */
    private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;
    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static int DISK_IMAGECACHE_QUALITY = 100; // PNG is lossless so quality is ignored but must be provided
    private static Context mContext;
    /**
     * Stays null until some caller passes one to setFragmentManager; the class itself never
     * assigns it.
     */
    private static FragmentManager mFragmentManager;
    /**
     * Holds 0.0 until setPagesReadPerSession is called.
     */
    private static double mPagesReadPerSession;
    private boolean isOfflineReading = false;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        Fresco.initialize(this);

        // Assigned before init so getAppContext already returns a value for any code that runs
        // from this point on.
        mContext = getApplicationContext();

        init();

        // Connectivity changes reach only receivers registered at run time (targets from API 24 on).
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The theme is switched only on e-ink devices; other devices keep the theme they were
        // given.
        if (Configuration.IS_EINK_DEVICE) {
            setTheme(R.style.AppTheme);
        }

        AppEventsLogger.activateApp(this);

    }

    /**
     * Change language settings
     */
    public static void changeLanguageSetting(Context ctx, Configuration prefs) {

        // Copies the current configuration so every other setting is kept and only the locale is
        // replaced before it is applied to the resources.
        final android.content.res.Configuration configuration = new android.content.res.Configuration(ctx.getResources().getConfiguration());
        configuration.locale = prefs.getLocale();
        ctx.getResources().updateConfiguration(configuration, ctx.getResources().getDisplayMetrics());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, because MultiDex needs the base context to be
        // attached before it can load the secondary dex files.
        MultiDex.install(this);
    }

    private void init() {
        RequestManager.init(this);
        createImageCache();
    }

    private void createImageCache() {
        // Passes the package code path, the 10 MB size, PNG format and quality 100, and asks for
        // the MEMORY cache type.
        ImageCacheManager.getInstance().init(this,
                this.getPackageCodePath(),
                DISK_IMAGECACHE_SIZE,
                DISK_IMAGECACHE_COMPRESS_FORMAT,
                DISK_IMAGECACHE_QUALITY,
                ImageCacheManager.CacheType.MEMORY);
    }

    public static Context getAppContext() {
        return mContext;
    }

    public static FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public static double getPagesReadPerSession() {
        return mPagesReadPerSession;
    }

    public static void setFragmentManager(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public static void setPagesReadPerSession(double pages) {
        mPagesReadPerSession = pages;
    }

    public boolean isOfflineReading() {
        return isOfflineReading;
    }

    public void setIsOfflineReading(boolean isOfflineReading) {
        this.isOfflineReading = isOfflineReading;
    }
}
