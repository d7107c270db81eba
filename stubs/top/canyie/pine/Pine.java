/*
 * STAND-IN for Pine (top.canyie.pine), a Java method-hook framework for ART that works through its native library
 * libpine.so and the device's runtime. Neither is present here, so this is not the library: it keeps the members the
 * SDK calls and answers a hook request the way the framework does when its native part can't be loaded, with an
 * UnsatisfiedLinkError. The SDK already handles that case (impl/floater/Floater switches the float window off).
 */
package top.canyie.pine;

import java.lang.reflect.Member;

import top.canyie.pine.callback.MethodHook;

public final class Pine {

    private Pine() {
    }

    /**
     * The state of one hooked call as a hook sees it: the receiver and the arguments (a hook may replace them).
     */
    public static class CallFrame {
        public final Member method;
        public Object thisObject;
        public Object[] args;

        public CallFrame(Member method, Object thisObject, Object[] args) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
        }
    }

    public static MethodHook.Unhook hook(Member method, MethodHook callback) {
        if (method == null || callback == null) {
            throw new IllegalArgumentException("method and callback are required");
        }
        // Always throws here; the real Pine hooks the method and returns its Unhook.
        throw new UnsatisfiedLinkError("Pine: no native hook runtime (libpine.so) on this runtime, can't hook " + method);
    }
}
