package com.mivaria.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Locale;

import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_NR;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;

/**
 * Helpers to get the details about current device</p>
 *
 * <pre>
 * {@link #getProp(String)}
 * {@link #isEmui()}
 * {@link #isFlyme()}
 * {@link #isHarmonyOs()}
 * {@link #isMiui()}
 * {@link #isOppo()}
 * {@link #isSamsung()}
 * {@link #isVivo()}
 * {@link #networkType()}
 * {@link #networkTypeIsMobile()}
 * {@link #noAvailableNetwork()}
 * {@link #romName()}
 * {@link #romType()}
 * </pre>
 *
 */
public class Device {


    public static final int NETWORK_UNKNOWN = 0;
    public static final int NETWORK_DISCONNECTED = 1;
    public static final int NETWORK_WIFI = 2;
    public static final int NETWORK_2G = 3;
    public static final int NETWORK_3G = 4;
    public static final int NETWORK_4G = 5;
    public static final int NETWORK_5G = 6;

    public static final String ROM_MIUI = "MIUI";
    public static final String ROM_EMUI = "EMUI";
    public static final String ROM_FLYME = "FLYME";
    public static final String ROM_OPPO = "OPPO";
    public static final String ROM_VIVO = "VIVO";
    public static final String ROM_SAMSUNG ="SAMSUNG";
    public static final String ROM_HARMONY = "HARMONY";

    public static Boolean harmonyOsCache;
    public static String romNameCache;


    /**
     * Check device rom name</p>
     *
     * At present, only detect following manufactures: Xiaomi, HUAWEI, Meizu, OPPO, vivo, samsung
     *
     * @return rom name expressed as a upper-cased string
     */
    public static String detectRom() {

        // ROMs and manufacturers are paired by index; keep them aligned.
        String[] ROMs = {ROM_MIUI, ROM_EMUI, ROM_FLYME, ROM_OPPO, ROM_VIVO, ROM_SAMSUNG};
        String[] manufacturers = {"Xiaomi", "HUAWEI", "Meizu", "OPPO", "vivo", "samsung"};

        // Phase 1 - check by manufacture
        String rom = null;

        for (int i = 0; i < manufacturers.length; i++) {
            if (manufacturers[i].equalsIgnoreCase(Build.MANUFACTURER)) {
                rom = ROMs[i];
                break;
            }
        }

        // Phase 2 - check by system property
        String[] properties = {"ro.miui.ui.version.name", "ro.build.version.emui", "ro.build.version.opporom", "ro.vivo.os.version",};
        String[] romArray = {ROM_MIUI, ROM_EMUI, ROM_OPPO, ROM_VIVO};

        // A property hit overrides the manufacturer match from phase 1, and the first non-empty
        // property wins. properties and romArray are paired by index and must keep the same length
        // and order.
        for (int i = 0; i < properties.length; i++) {
            String prop = getProp(properties[i]);
            if (prop != null && !prop.isEmpty()) {
                rom = romArray[i];
                break;
            }
        }

        // Phase 3 - check by brand
        if (rom == null && "samsung".equalsIgnoreCase(getProp(Build.BRAND))) rom = ROM_SAMSUNG;

        // Unmatched devices return the manufacturer upper-cased with Locale.ROOT, e.g. "Google"
        // gives "GOOGLE", so the result does not depend on the default locale.
        return rom == null ? Build.MANUFACTURER.toUpperCase(Locale.ROOT) : rom;
    }

    public static String getProp(String key) {

        try {
            // Spawns a getprop process on every call; only the first output line is read, and any
            // failure yields null.
            Process exec = Runtime.getRuntime().exec("getprop " + key);
            BufferedReader reader = new BufferedReader(new InputStreamReader(exec.getInputStream()), 1024);
            return reader.readLine();
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Whether current device is a device on EMUI system
     *
     */
    public static boolean isEmui() {
        return romName().equalsIgnoreCase(ROM_EMUI);
    }

    /**
     * Whether current device is a device on FLYME system
     *
     */
    public static boolean isFlyme() {
        return romName().equalsIgnoreCase(ROM_FLYME);
    }

    /**
     * Whether current device is a device on HarmonyOS system
     *
     */
    public static boolean isHarmonyOs() {

        // Only a successful reflective call is cached; when the class or method is missing, false
        // is returned and the lookup runs again on the next call.
        if (null != harmonyOsCache) return harmonyOsCache;

        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Method method = buildEx.getMethod("getOsBrand");
            // The method is static, so the receiver passed to invoke is ignored. String.valueOf
            // turns a null result into "null", which compares false.
            harmonyOsCache = ROM_HARMONY.equalsIgnoreCase(String.valueOf(method.invoke(buildEx)));
            return harmonyOsCache;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Whether current device is a device on MIUI system
     *
     */
    public static boolean isMiui() {
        return romName().equalsIgnoreCase(ROM_MIUI);
    }

    /**
     * Whether current device is a device on OPPO system
     *
     */
    public static boolean isOppo() {
        return romName().equalsIgnoreCase(ROM_OPPO);
    }

    public static boolean isSamsung() {
        return romName().equalsIgnoreCase(ROM_SAMSUNG);
    }

    /**
     * Whether current device is a device on VIVO system
     *
     */
    public static boolean isVivo() {
        return romName().equalsIgnoreCase(ROM_VIVO);
    }

    /**
     * Get network information dynamically
     *
     * @return Please check {@link NetworkType}
     */
    public static NetworkType networkType() {

        ConnectivityManager connectivityManager = (ConnectivityManager) AlContext.appContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or an unavailable one, yields UNKNOWN. This method never returns
        // DISCONNECTED, and noAvailableNetwork() is true for UNKNOWN.
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) return NetworkType.UNKNOWN;   // DISCONNECTED, unknown

        // Wifi - check first
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null != wifiInfo) {
            NetworkInfo.State state = wifiInfo.getState();
            if (null != state) {
                // CONNECTING counts as wifi too. Wifi is checked before mobile even when the
                // active network is cellular.
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return NetworkType.WIFI;
                }
            }
        }

        // Mobile cellular, check the second
        NetworkInfo cellularInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (null == cellularInfo || null == cellularInfo.getState()) return NetworkType.UNKNOWN;   // unknown
        if (cellularInfo.getState() != NetworkInfo.State.CONNECTED && cellularInfo.getState() != NetworkInfo.State.CONNECTING)
            return NetworkType.UNKNOWN;   // disconnected

        switch (cellularInfo.getSubtype()) {

            case NETWORK_TYPE_NR:
                return NetworkType.MOBILE_5G;

            case NETWORK_TYPE_LTE:
                return NetworkType.MOBILE_4G;

            case NETWORK_TYPE_GPRS:         // 2G
            case NETWORK_TYPE_EDGE:
            case NETWORK_TYPE_CDMA:
            case NETWORK_TYPE_1xRTT:
            case NETWORK_TYPE_IDEN:
                return NetworkType.MOBILE_2G;

            case NETWORK_TYPE_UMTS:         // 3G
            case NETWORK_TYPE_EVDO_0:
            case NETWORK_TYPE_EVDO_A:
            case NETWORK_TYPE_HSDPA:
            case NETWORK_TYPE_HSUPA:
            case NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_EVDO_B:
            case NETWORK_TYPE_EHRPD:
            case NETWORK_TYPE_HSPAP:
                return NetworkType.MOBILE_3G;

            // Any subtype not listed falls back on the subtype name: only the three names below
            // become 3G, everything else 4G.
            default:                        // 4G
                String typeName = cellularInfo.getSubtypeName();
                if (typeName.equalsIgnoreCase("TD-SCDMA") ||
                        typeName.equalsIgnoreCase("WCDMA") ||
                        typeName.equalsIgnoreCase("CDMA2000")) {
                    return NetworkType.MOBILE_3G;
                } else {
                    return NetworkType.MOBILE_4G;
                }
        }
    }

    /**
     * Whether current network is on mobile network
     *
     */
    public static boolean networkTypeIsMobile() {

        return networkType().isMobile();
    }

    /**
     * Is there any available network?
     *
     * @return if some network is enabled
     */
    public static boolean noAvailableNetwork() {

        return !networkType().available();
    }


    // device
    public static final String Platform = "Android";
    /**
     * These values are read once, at class initialisation.
     */
    public static final String Model = android.os.Build.MODEL;
    public static final String SystemVersion = Build.VERSION.RELEASE;
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String SDK = String.valueOf(Build.VERSION.SDK_INT);

    /**
     * Get the rom name of current device
     *
     */
    public static String romName() {

        // Cached after the first detection, so the shell commands run once. There is no lock, so
        // concurrent first calls may each detect.
        if (null == romNameCache) romNameCache = detectRom();
        return romNameCache;

    }

    /**
     * Get the rom type of current device
     *
     */
    public static String romType() {

        // HarmonyOS is checked before the ROM name, so a HarmonyOS device reports HARMONY even
        // when romName() gives EMUI.
        return isHarmonyOs() ? ROM_HARMONY : romName();
    }

    @Override
    public String toString() {
        return  "Device{" +
                "Platform='" + Platform + '\'' +
                ", Model='" + Model + '\'' +
                ", SystemVersion='" + SystemVersion + '\'' +
                ", SDK_INT=" + SDK_INT +
                ", SDK='" + SDK + '\'' +
                ", networkType='" + networkType() + '\'' +
                '}';
    }

    /**
     * Network type:
     *
     * <li>{@link #UNKNOWN}</li>
     * <li>{@link #WIFI}</li>
     * <li>{@link #DISCONNECTED}</li>
     * <li>{@link #MOBILE_2G}</li>
     * <li>{@link #MOBILE_3G}</li>
     * <li>...</li>
     */
    public enum NetworkType {

        UNKNOWN(0,"UNKNOWN"),
        DISCONNECTED(1,"DISCONNECTED"),
        WIFI(2, "WIFI"),
        MOBILE_2G(3, "2G"),
        MOBILE_3G(4, "3G"),
        MOBILE_4G(5, "4G"),
        MOBILE_5G(6, "5G");



        public final int code;
        public final String name;


        NetworkType(int code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * Is network available?
         *
         */
        public boolean available() {
            // Codes 2 to 6 count as available and 3 to 6 as mobile; a new constant needs a code
            // that fits these ranges.
            return this.code >= 2 && this.code <=6;
        }

        /**
         * Is network on mobile?
         *
         */
        public boolean isMobile() {
            return this.code > 2 && this.code <=6;
        }

        /**
         * Is network on wifi?
         *
         */
        public boolean isWifi() {
            return this.code == 2;
        }
    }
}
