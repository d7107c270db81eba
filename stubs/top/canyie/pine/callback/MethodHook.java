/*
 * STAND-IN for Pine's MethodHook (top.canyie.pine.callback), the callback a Pine hook runs before and after the hooked
 * method. Kept as the base class the SDK's hooks extend; both steps do nothing unless overridden.
 */
package top.canyie.pine.callback;

import top.canyie.pine.Pine;

public abstract class MethodHook {

    public void beforeCall(Pine.CallFrame callFrame) throws Throwable {
    }

    public void afterCall(Pine.CallFrame callFrame) throws Throwable {
    }

    /**
     * Handle of an installed hook.
     */
    public interface Unhook {
        void unhook();
    }
}
