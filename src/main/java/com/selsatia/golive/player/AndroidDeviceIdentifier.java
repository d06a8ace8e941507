/*
 * Derives a repeatable device identifier by hashing the Wi-Fi MAC address and an Android ID with
 * SHA-256, then turning the digest into a lowercase name-based UUID string. The public entry point
 * looks up the WifiManager and a default serial provider by itself. The package-private overload
 * takes both as arguments so they can be substituted. Both paths meet in makeHash and
 * createUUIDFromHash. A missing MAC or ID is replaced by a fixed fallback string, and the checked
 * hashing and encoding exceptions are rethrown as IllegalStateException.
 */
package com.selsatia.golive.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Utility class for getting a workable device identifier for Android
 *
 */

public final class AndroidDeviceIdentifier {


    private AndroidDeviceIdentifier() {/* Not to be instantiated*/}

    /**
     * Wraps the checked hashing and encoding exceptions in IllegalStateException, so callers such
     * as PlayerFactory.getDeviceId need no checked-exception handling.
     */
    public static String getUniqueDeviceIdentifier(Context context) throws IllegalStateException {
        try {
            return getDeviceUUID(context);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException ex) {
            throw new IllegalStateException("Could not determine device identifier", ex);
        }
    }

    /**
     * Same result as the public method, but the caller supplies the WifiManager and serial
     * provider instead of having them looked up from the context.
     */
    static String getUniqueDeviceIdentifier(Context context, WifiManager wifiManager, AndroidSerialProvider serialProvider) throws IllegalStateException {
        try {
            return getDeviceUUID(context, wifiManager, serialProvider);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException ex) {
            throw new IllegalStateException("Could not determine device identifier", ex);
        }
    }

    private static String getDeviceUUID(Context context) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return createUUIDFromHash(makeHash(getMac(context), getSerialNumber(context)));
    }

    private static String getDeviceUUID(Context context, WifiManager wifiManager, AndroidSerialProvider serialProvider) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return createUUIDFromHash(makeHash(doGetMac(wifiManager), doGetSerialNumber(serialProvider, context)));
    }

    private static String createUUIDFromHash(byte[] hash) {
        // UUID.nameUUIDFromBytes builds a version 3 UUID from an MD5 of the input, so the 32-byte
        // digest is reduced to 128 bits; the same MAC and ID always give the same string.
        return UUID.nameUUIDFromBytes(hash).toString().toLowerCase();
    }

    private static byte[] makeHash(String mac, String serial) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The MAC bytes are fed before the serial bytes, and the order matters: swapping the two
        // update calls changes the resulting identifier for every device.
        md.reset();
        md.update(mac.getBytes("UTF-8"));
        md.update(serial.getBytes("UTF-8"));
        return md.digest();
    }

    private static String getSerialNumber(Context context) {
        return doGetSerialNumber(AndroidSerialProvider.create(), context);
    }

    private static String doGetSerialNumber(AndroidSerialProvider serialProvider, Context context) {
        String serialId = serialProvider.getAndroidId(context);

        // A null ID is replaced by a fixed fallback so makeHash never sees null; devices without
        // an ID are then distinguished only by their MAC.
        return serialId != null ? serialId : "0000000000000000";
    }

    private static String getMac(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return doGetMac(wm);
    }

    /**
     * Suppresses the lint warning about reading a hardware identifier such as the MAC address.
     */
    @SuppressLint("HardwareIds")
    private static String doGetMac(WifiManager wm) {
        WifiInfo connectionInfo = wm.getConnectionInfo();
        // Both a missing connection info and a null MAC fall back to a fixed string, so the hash
        // input is never null.
        String macAddress = connectionInfo != null ? connectionInfo.getMacAddress() : null;
        return macAddress != null ? macAddress : "000000000000";
    }
}
