/*
 * Static helpers used by SharkLog for logcat output under one tag and for device facts: the wlan0
 * MAC address, an MD5 hex digest, the active network type, and a check for an su binary.
 */
package com.tencent.slog.sharklog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class SharkUtils
{
    private static final String TAG = "SharkLog";

    static void logE(String msg) {
        Log.e(TAG, msg);
    }

    static void logW(String msg) {
        Log.w(TAG, msg);
    }

    static void logI(String msg) {
        Log.i(TAG, msg);
    }

    static String getMacFromHardware() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            // A missing interface or empty address both end in null, so callers must expect null.
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return null;
            }
            StringBuilder macStr = new StringBuilder();
            for (byte b : mac) {
                // Each byte formats as unsigned two-digit hex with a leading colon, e.g. bytes
                // 0x0a and -1 give ":0a:ff", and substring(1) then drops the first colon to leave
                // "0a:ff".
                macStr.append(String.format(":%02x", b));
            }
            return macStr.substring(1);
        } catch (SocketException exp) {
            return null;
        }
    }

    static String getMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            // The signum 1 keeps the digest positive, and %032x pads with leading zeros so the
            // result is always 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException exp) {
            return null;
        }
    }

    static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) SharkLog.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network and an active but unconnected one both report "NONE".
        String type = info == null || !info.isConnected() ? null : info.getTypeName();
        return type == null ? "NONE" : type;
    }

    static boolean isRoot() {
        // The first directory that holds a file named su ends the search with true.
        for (String dir : new String[]{"/system/bin", "/system/xbin", "/sbin", "/system/sbin", "/vendor/bin"}) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
