/*
 * Static helpers that read device and app facts from Build, system properties, the configuration,
 * ConnectivityManager, TelephonyManager, PackageManager and secure settings, with no shared state.
 * Device and connection types come back as small integer codes. fetchAdvertisingInfo reads the
 * same values as getIfa and isLimitAdTrackingEnabled on a fresh thread, then delivers both on the
 * main looper.
 */
package ads.library.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Facts about the device and the app. The advertising id and its limit flag are read from the
 * device's secure settings.
 */
public class DeviceInfo {
    /**
     * Called once per fetch on the main thread; adId is null when the setting is absent or the
     * context is null.
     */
    public interface AdvertisingInfoCallback {
        void finishAdvertisingInfo(String adId, boolean limit);
    }

    /**
     * Ads are disabled on this device when the system property "ads.disabled" is "true".
     */
    public static boolean isDisabled() {
        // parseBoolean ignores case and gives false for null, so an unset property leaves ads
        // enabled.
        return Boolean.parseBoolean(System.getProperty("ads.disabled"));
    }

    public static String getUserAgent() {
        // Null when the http.agent property is not set.
        return System.getProperty("http.agent");
    }

    public static String getOs() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getMaker() {
        return Build.MANUFACTURER;
    }

    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    public static String getCountry(Context context) {
        return getLocale(context).getCountry();
    }

    private static Locale getLocale(Context context) {
        // The first locale in the configuration's list, the user's top preference; language and
        // country both come from it.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * 5 for a tablet (smallest width 600 dp or more), 4 for a phone.
     */
    public static int getDeviceType(Context context) {
        // A screen of exactly 600 dp already counts as a tablet; 599 gives 4.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 5 : 4;
    }

    /**
     * 0 unknown or none, 1 ethernet, 2 wifi, 3 mobile.
     */
    public static int getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like no network and gives 0.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return 1;
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            case ConnectivityManager.TYPE_MOBILE:
                return 3;
            // Any other connected type, such as Bluetooth or VPN, also maps to 0, the same as no
            // connection.
            default:
                return 0;
        }
    }

    public static String getCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when no telephony service is available.
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null instead of an exception when the package lookup fails.
            return null;
        }
    }

    public static String getAppBundle(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        if (context == null) {
            return null;
        }
        // loadLabel returns a CharSequence; String.valueOf turns it into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getIfa(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), "advertising_id");
    }

    public static boolean isLimitAdTrackingEnabled(Context context) {
        if (context == null) {
            return false;
        }
        // An unset value reads as 0, and only exactly 1 counts as limited.
        return Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1;
    }

    /**
     * Reads the id and the flag off the main thread and hands them to the callback on the main
     * thread.
     */
    public static void fetchAdvertisingInfo(final Context context, final AdvertisingInfoCallback callback) {
        // Each call starts its own thread named adsAdvertisingInfo.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both values are read together on the background thread and captured as finals
                // before posting, so the callback gets that pair.
                final String adId = getIfa(context);
                final boolean limit = isLimitAdTrackingEnabled(context);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.finishAdvertisingInfo(adId, limit);
                    }
                });
            }
        }, "adsAdvertisingInfo").start();
    }
}
