/*
 * Static facade for device, app and SDK facts used when building ad requests. Most getters either
 * read DeviceInfo through AdManager's current Activity or read AdManager's extra params, which are
 * filled from its init string. A private singleton holds the keyword list. Static flags guard the
 * asynchronous advertising-id fetch, which refreshes AdRepository when it completes.
 */
package app.ads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;

import app.ads.log.AdLogger;

import ads.library.device.DeviceInfo;
import ads.library.util.CommonUtils;

import com.glossomads.sdk.NativeAdParams;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SdkInfo {
    /**
     * Filled by AdManager.addAdId; containsKeyword checks whether the device's advertising id is
     * in this list.
     */
    private List<String> keywords;
    /**
     * True while an advertising-info fetch is pending, so fetchAdId never starts a second one
     * until the callback clears it.
     */
    private static boolean initializing = false;
    /**
     * Limits advertising-id logging to the first completed fetch.
     */
    private static boolean firstRun = true;
    private static String osName = "Android";
    private static String sdkVersion = "1.9.3";
    private static NativeAdParams nativeInfo = new NativeAdParams();

    private SdkInfo() {}

    public static String getAdId() {
        return DeviceInfo.getIfa(AdManager.getInstance().getActivity());
    }

    public static void setOrientation(Activity activity, int orientation) {
        if (activity == null) {
            return;
        }

        // 1 = landscape, 2 = portrait, anything else follows the sensor
        int type = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

        if (orientation == 1) {
            type = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if (orientation == 2) {
            type = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        activity.setRequestedOrientation(type);
    }

    public static void addKeyword(String keyword) {
        SdkInfo si = getInstance();

        // Both a null list and an empty one are replaced by a fresh list; a keyword already
        // present is not added again.
        if (CommonUtils.isEmpty(si.keywords)) {
            si.keywords = new ArrayList<>();
        }

        if (!si.keywords.contains(keyword)) {
            si.keywords.add(keyword);
        }
    }

    public static boolean isMultiWindow(Activity activity) {
        // Multi-window mode exists only from API level N; earlier devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activity.isInMultiWindowMode();
        }

        return false;
    }

    public static SdkInfo getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static void fetchAdId() {
        if (!initializing) {
            initializing = true;
            // On the first completion only, the callback logs whether the id is valid. On every
            // completion it clears the guard and refreshes the repository, whatever id came back.
            DeviceInfo.fetchAdvertisingInfo(AdManager.getInstance().getActivity(), new DeviceInfo.AdvertisingInfoCallback() {
                @Override
                public void finishAdvertisingInfo(String adId, boolean limit) {
                    if (firstRun) {
                        if (CommonUtils.isValidAdId(adId)) {
                            AdLogger.logAdId(adId);
                        } else {
                            AdLogger.logNoAdId();
                        }

                        firstRun = false;
                    }

                    initializing = false;
                    AdRepository.getInstance().refresh();
                }
            });
        }
    }

    public static int getLimitAdTrackingFlag() {
        return isLimitAdTracking() ? 1 : 0;
    }

    public static boolean isLimitAdTracking() {
        return DeviceInfo.isLimitAdTrackingEnabled(AdManager.getInstance().getActivity());
    }

    public static String getOsName() {
        return osName;
    }

    public static String getDeviceModel() {
        return DeviceInfo.getModel();
    }

    public static String getIpAddress() {
        return getLocalIpAddress();
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Packs major.minor.patch as major*10000 + minor*100 + patch, so "1.9.3" gives 10903. Minor
     * and patch must stay below 100 to keep codes in order.
     */
    public static int getSdkVersionCode() {
        String[] split = SdkInfo.sdkVersion.split("\\.", -1);
        int major = 0;
        int minor = 0;
        int patch = 0;

        // Each part is parsed separately, so a missing part (index error) or a non-numeric one
        // counts as 0 without affecting the others.
        try {
            major = Integer.parseInt(split[0]);
        } catch (Exception e) {
            // NOP
        }

        try {
            minor = Integer.parseInt(split[1]);
        } catch (Exception e) {
            // NOP
        }

        try {
            patch = Integer.parseInt(split[2]);
        } catch (Exception e) {
            // NOP
        }

        return major * 10000 + minor * 100 + patch;
    }

    public static String getAdfullyVersion() {
        return AdManager.getInstance().getParams().get("adfully_ver");
    }

    public static String getAdstirVersion() {
        return AdManager.getInstance().getParams().get("adstir_ver");
    }

    public static NativeAdParams getNativeInfo() {
        return nativeInfo;
    }

    public static String getAppCategory() {
        return AdManager.getInstance().getParams().get("app_category");
    }

    /**
     * Falls back to the app name from the device when the app_name param is absent or blank.
     */
    public static String getAppName() {
        String name = AdManager.getInstance().getParams().get("app_name");
        if (CommonUtils.isBlank(name)) {
            name = DeviceInfo.getAppName(AdManager.getInstance().getActivity());
        }
        return name;
    }

    public static String getEngine() {
        return AdManager.getInstance().getParams().get("engine");
    }

    public static String getEngineVersion() {
        return AdManager.getInstance().getParams().get("ver_engine");
    }

    /**
     * Returns false when there are no keywords or no advertising id.
     */
    public static boolean containsKeyword() {
        SdkInfo si = getInstance();
        if (!CommonUtils.isEmpty(si.keywords) && !CommonUtils.isBlank(getAdId())) {
            return si.keywords.contains(getAdId());
        } else {
            return false;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. IPv6 addresses
     * are passed over, and the result is null when there is no match or listing the interfaces
     * throws.
     */
    private static String getLocalIpAddress() {
        String ipStr = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en == null) {
                return null;
            }

            outerLoop: while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            ipStr = inetAddress.getHostAddress();
                            break outerLoop;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // return null
        }

        return ipStr;
    }

    /**
     * The JVM initializes INSTANCE once, the first time getInstance touches this holder class.
     */
    private static class SingletonHolder {
        private static final SdkInfo INSTANCE = new SdkInfo();
    }
}
