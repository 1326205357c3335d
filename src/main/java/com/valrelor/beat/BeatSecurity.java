/*
 * Derives device identifiers from the telephony device ID, the build serial and the Wi-Fi MAC
 * address, and signs strings with SHA-256. Identifier values that are empty or "unknown" are
 * treated as absent by tryNull before use. Raw IDs are turned into a name-based UUID plus a CRC32
 * suffix, and the same CRC helper feeds the signature hash.
 */
package com.valrelor.beat;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.zip.CRC32;

public final class BeatSecurity {
    private final Context ctx;

    protected BeatSecurity(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Yields the unique ID alone when no MAC is available, otherwise the unique ID, a '.', and the
     * MAC without colons.
     */
    public String getDeviceUniqueIdForAPI() throws UnsupportedDeviceException {
        String deviceWifiUniqueID = getDeviceWifiMac();
        if (deviceWifiUniqueID == null)
            return getDeviceUniqueId();
        else
            return getDeviceUniqueId() + "." + getDeviceWifiMac();
    }

    /**
     * Prefers the device ID over the serial. If both are absent, release builds throw
     * UnsupportedDeviceException and dev builds reuse or create a random UUID stored in a file.
     */
    public String getDeviceUniqueId() throws UnsupportedDeviceException {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        String imei = tryNull(telephonyManager.getDeviceId());
        String serialNo = tryNull(Build.SERIAL);
        if (imei == null && serialNo == null) {
            if (!BeatApp.isDevBuild()) {
                throw new UnsupportedDeviceException();
            }
            // 디버그 버전의 경우 테스트를 위해 UUID 를 생성해서 파일에 저장해서 사용하도록 한다.
            try {
                File uuidFile = new File("/sdcard/beat_uuid_dev.dat");
                if (uuidFile.exists() && uuidFile.length() > 0) {
                    FileInputStream is = new FileInputStream(uuidFile);
                    // One read of up to 512 bytes; a UUID string is 36 characters, so it fits in a
                    // single read.
                    byte[] uuid = new byte[512];
                    int readlen = is.read(uuid);
                    is.close();
                    return new String(uuid, 0, readlen);
                } else {
                    String devUUID = UUID.randomUUID().toString();
                    FileOutputStream os = new FileOutputStream(uuidFile);
                    os.write(devUUID.getBytes());
                    os.flush();
                    os.close();
                    return devUUID;
                }
            } catch(IOException e) {
                throw new IllegalStateException(e);
            }
        }

        String uniqueId = (imei != null) ? imei : serialNo;
        // nameUUIDFromBytes gives the same UUID for the same input, and "@" plus the decimal CRC32
        // of the raw ID is appended to it.
        return UUID.nameUUIDFromBytes(uniqueId.getBytes()).toString() + "@" + crc(uniqueId);
    }

    private String getDeviceWifiMac() {
        WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (manager == null)
            return null;

        WifiInfo connectionInfo = manager.getConnectionInfo();
        if (connectionInfo == null)
            return null;

        String address = tryNull(connectionInfo.getMacAddress());
        if (address == null)
            return null;

        // Example: "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
        return address.replaceAll(":", "");
    }

    /**
     * Capitalizes the first letter; when the model already starts with the manufacturer
     * (case-sensitive) only the model is used, e.g. "acme" and "X1" give "Acme X1".
     */
    public static String getModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (manufacturer == null || model == null)
            return null;

        if (model.startsWith(manufacturer))
            return model.substring(0, 1).toUpperCase() + model.substring(1);

        return manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + model;
    }

    public static final class UnsupportedDeviceException extends Exception {}

    /**
     * Hashes the text bytes, then a '|' byte, then the decimal CRC32 string, and returns 64
     * lowercase hex characters. Null input returns null, and any failure is logged and then turned
     * into a RuntimeException.
     */
    public static String createSignature(String plain) {
        if (plain == null)
            return null;

        try {
            byte[] bData = plain.getBytes();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bData);
            md.update((byte) '|');
            md.update(crc(plain).getBytes());
            byte[] digest = md.digest();
            // converting byte array to hexadecimal string
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF stops negative bytes from sign-extending, and single digits
                // are zero-padded, e.g. 0x0A gives "0a".
                String s = Integer.toHexString(b & 0xFF);
                if (s.length() == 1)
                    sb.append('0');
                sb.append(s);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("beat.policy", "Creating signature failed", e);
        }
        throw new RuntimeException("Failed to create signature");
    }

    private static String crc(String plain) {
        CRC32 crc32 = new CRC32();
        crc32.update(plain.getBytes());
        // CRC32 values are unsigned 32-bit, so the string ranges from "0" to "4294967295".
        return String.valueOf(crc32.getValue());
    }

    private static String tryNull(String str) {
        // Also rejects the literal zero string checked here, in addition to null, empty and
        // "unknown" in any case.
        if (str == null || str.length() == 0 || str.equalsIgnoreCase("unknown") || str.equals("000000000000000")) {
            return null;
        }
        return str;
    }
}
