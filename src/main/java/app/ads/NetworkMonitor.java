/*
 * BroadcastReceiver for connectivity changes: registered with the static filter, it turns each
 * broadcast into a NetworkType and passes it to the listener, if one is set. The static
 * isWifiConnected and isMobileConnected helpers query one network type directly.
 */
package app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity receiver: tells its listener the network type on each change.
 */
public class NetworkMonitor extends BroadcastReceiver {
    public enum NetworkType {
        /**
         * ERROR means the lookup threw; OTHER is any connected type besides Wi-Fi and mobile, such
         * as Ethernet.
         */
        NONE, WIFI, MOBILE, OTHER, ERROR
    }

    public interface NetworkChangeListener {
        void onNetworkChanged(NetworkType type);
    }

    public static final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private NetworkChangeListener listener;

    public void setListener(NetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before setListener are dropped.
        if (listener != null) {
            listener.onNetworkChanged(getNetworkType(context));
        }
    }

    private static NetworkType getNetworkType(Context context) {
        try {
            NetworkInfo info = getManager(context).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NetworkType.NONE;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            }
            return info.getType() == ConnectivityManager.TYPE_MOBILE ? NetworkType.MOBILE : NetworkType.OTHER;
        } catch (RuntimeException e) {
            return NetworkType.ERROR;
        }
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        // Asks about one network type, so it reports that type's state even when it is not the
        // active network.
        NetworkInfo info = getManager(context).getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    private static ConnectivityManager getManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
