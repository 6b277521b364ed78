package com.melvevex.camera.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

public class SJCamTools {
    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiOpened(Context context) {
        WifiManager wifiManager = wifi(context);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /** The Wi-Fi's DHCP gateway, which on a camera's Wi-Fi is the camera itself. */
    public static String getWifiRemoteIp(Context context) {
        DhcpInfo dhcp = wifi(context).getDhcpInfo();
        return dhcp == null ? null : intToIp(dhcp.gateway);
    }

    /** The phone's own address on the Wi-Fi, as DHCP gave it. */
    public static String getIpAddress(Context context) {
        DhcpInfo dhcp = wifi(context).getDhcpInfo();
        return dhcp == null ? null : intToIp(dhcp.ipAddress);
    }

    /** Android keeps IPv4 addresses as little-endian ints: the first octet is the lowest byte. */
    private static String intToIp(int ip) {
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    /** The text as an int, or 0 when it is null or not a number. */
    public static int strToInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Seconds as HH:mm:ss, e.g. 3725 gives "01:02:05". */
    public static String formatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String getAPPVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
