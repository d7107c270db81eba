/*
 * STAND-IN for Pine's PineConfig (top.canyie.pine), the switches of the Pine method-hook framework. Only the two flags
 * the SDK sets are kept; with no hook runtime here (see Pine) they change nothing.
 */
package top.canyie.pine;

public final class PineConfig {
    public static boolean debug;
    public static boolean debuggable;

    private PineConfig() {
    }
}
