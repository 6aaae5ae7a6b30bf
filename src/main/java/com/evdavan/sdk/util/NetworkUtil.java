/*
 * One shared instance reports whether the device is online and over which kind of network, and it
 * owns the Wi-Fi lock. setWifiPowerLock grants or withdraws permission to hold the lock, and
 * acquireWifiPowerLock takes it only while permitted. releaseWifiPowerLock or
 * setWifiPowerLock(false) drops it. Each getInstance call swaps in the caller's application
 * context, which all later calls then use. The two IP helpers are static and read the system
 * directly, without the instance.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.evdavan.sdk.common.Constant;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network state and the Wi-Fi lock. One process-wide instance, so the lock settings made through
 * one getInstance call hold for the others.
 */
public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    public static final int NETWORK_NONE = -1;
    public static final int NETWORK_MOBILE = 0;
    public static final int NETWORK_WIFI = 1;

    private static NetworkUtil sInstance;

    /** The application context of the latest getInstance call. */
    private volatile Context mContext;

    /** Whether the game allows holding the Wi-Fi lock; off until setWifiPowerLock(true). */
    private boolean mWifiPowerLockEnabled;

    private WifiManager.WifiLock mWifiLock;

    /**
     * The constructor is protected, so only getInstance, subclasses and classes in this package
     * can create an instance.
     */
    protected NetworkUtil(Context context) {
        setContext(context);
    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized NetworkUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkUtil(context);
        } else {
            sInstance.setContext(context);
        }
        return sInstance;
    }

    private void setContext(Context context) {
        // Using the application context keeps the shared instance from holding on to an Activity;
        // the fallback covers a context whose getApplicationContext returns null.
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
    }

    /**
     * Whether a network is connected; tells the user when not.
     */
    public boolean checkNetworkState() {
        return checkNetworkState(true);
    }

    /**
     * Whether a network is connected; showAlert says whether the user is told when not.
     */
    public boolean checkNetworkState(boolean showAlert) {
        boolean connected = getNetworkType() != NETWORK_NONE;
        if (!connected && showAlert) {
            showNoNetworkToast();
        }
        return connected;
    }

    /**
     * NETWORK_NONE (-1) when nothing is connected, NETWORK_WIFI (1) for Wi-Fi, NETWORK_MOBILE (0)
     * for any other connected network.
     */
    public int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return NETWORK_NONE;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Any other connected type, such as Ethernet or Bluetooth, is reported as NETWORK_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    private void showNoNetworkToast() {
        // Callers may run off the main thread; the toast needs the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // mContext is read when the toast runs, so the toast uses whichever context is
                // current at that moment.
                ToastManager.makeToast(mContext, Constant.getResString(mContext, "NetworkUtil_1"));
            }
        });
    }

    /**
     * Allows or forbids holding the Wi-Fi lock; forbidding it releases a held lock.
     */
    public synchronized void setWifiPowerLock(boolean isOpen) {
        mWifiPowerLockEnabled = isOpen;
        // The lock object is kept after release, so a later acquire reuses it.
        if (!isOpen) {
            releaseWifiPowerLock();
        }
    }

    /**
     * Keeps Wi-Fi awake while the lock is allowed; does nothing otherwise or when already held.
     */
    public synchronized void acquireWifiPowerLock() {
        if (!mWifiPowerLockEnabled) {
            return;
        }
        // The lock is created on the first permitted acquire, so WifiManager is not touched until
        // then.
        if (mWifiLock == null) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return;
            }
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            // Without reference counting, one release frees the lock however many acquires came
            // before; the isHeld check below also stops repeat calls from acquiring again.
            mWifiLock.setReferenceCounted(false);
        }
        if (!mWifiLock.isHeld()) {
            try {
                mWifiLock.acquire();
            } catch (SecurityException e) {
                LogUtil.e(TAG, "cannot acquire wifi lock: " + e.getMessage());
            }
        }
    }

    public synchronized void releaseWifiPowerLock() {
        // Does nothing when the lock was never created or has already been released.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * Dotted IPv4 address of the Wi-Fi connection, or "" when there is none.
     */
    public static String getWifiIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getConnectionInfo() == null) {
            return "";
        }
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return "";
        }
        // The address is stored with its first byte lowest.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /**
     * First IPv4 address of the device that is not a loopback address, or "" when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, hence the
            // null check.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses are skipped, and the first match in enumeration order wins,
                    // so with several interfaces the result depends on that order.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // After a failure the method falls through and returns "".
            LogUtil.e(TAG, "cannot list network interfaces: " + e.getMessage());
        }
        return "";
    }
}
