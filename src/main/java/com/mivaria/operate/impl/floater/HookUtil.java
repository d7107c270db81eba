/*
 * Installs Pine method hooks on GLSurfaceView's window detach and attach, so a GL view keeps its
 * render thread when it is removed from a window and added back. install must run before the views
 * detach, and it does nothing for a null config or the Unity engine type. Both hooks reach the
 * private fields mGLThread and mDetached by reflection. They do this on whichever class in the
 * view's hierarchy findGlSurfaceClass identifies as GLSurfaceView.
 */
package com.mivaria.operate.impl.floater;

import android.opengl.GLSurfaceView;

import com.mivaria.operate.support.AlLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

import top.canyie.pine.Pine;
import top.canyie.pine.PineConfig;
import top.canyie.pine.callback.MethodHook;

class HookUtil {

    /**
     * Created on the first getInstance call and shared by later calls.
     */
    public static HookUtil instance = null;

    public HookUtil() {}

    public static HookUtil getInstance() {
        if (instance == null) {
            instance = new HookUtil();
        }
        return instance;
    }

    /**
     * Keeps the GL thread of a GLSurfaceView alive while it is detached: the thread is taken out
     * before onDetachedFromWindow runs and put back afterwards.
     */
    public void install(FloaterConfig config) {
        if (config == null)
            return;
        // Unity engines are skipped; every other engine type gets both hooks.
        if (config.getEngineType() != FloaterConfig.EngineType.UNITY) {
            PineConfig.debug = true;
            PineConfig.debuggable = true;
            final Method onDetach;
            try {
                onDetach = GLSurfaceView.class.getDeclaredMethod("onDetachedFromWindow");
                Pine.hook(onDetach, new MethodHook() {
                    // Carries the thread from beforeCall to afterCall. One hook object serves
                    // every GLSurfaceView, so this single slot holds the value between the two
                    // halves of each detach and is not cleared afterwards.
                    private Object glThread = null;

                    @Override
                    public void beforeCall(Pine.CallFrame callFrame) throws Throwable {
                        super.beforeCall(callFrame);
                        try {
                            Class<?> glSurfaceViewCls = findGlSurfaceClass(callFrame.thisObject.getClass());
                            final Field glThread = Objects.requireNonNull(glSurfaceViewCls).getDeclaredField("mGLThread");
                            glThread.setAccessible(true);
                            this.glThread = glThread.get(callFrame.thisObject);
                            // Nulling the field before the original method runs means the
                            // framework's detach code finds no thread to stop.
                            glThread.set(callFrame.thisObject, null);
                        } catch (Throwable t) {
                            // On a reflection failure the original detach runs with the field
                            // untouched.
                            ExceptionHandlerDelegate.handleException(t);
                        }
                    }

                    @Override
                    public void afterCall(Pine.CallFrame callFrame) throws Throwable {
                        super.afterCall(callFrame);
                        if (glThread != null) {
                            Class<?> glSurfaceViewCls = findGlSurfaceClass(callFrame.thisObject.getClass());
                            final Field glThread = Objects.requireNonNull(glSurfaceViewCls).getDeclaredField("mGLThread");
                            glThread.setAccessible(true);
                            // Restoring the thread and clearing mDetached lets the view treat
                            // itself as still attached; reflection errors in this half are not
                            // caught and propagate out of the hook.
                            glThread.set(callFrame.thisObject, this.glThread);
                            final Field mDetached = glSurfaceViewCls.getDeclaredField("mDetached");
                            mDetached.setAccessible(true);
                            mDetached.set(callFrame.thisObject, false);
                        } else {
                            AlLog.e("[GT] floater glThread is null, so floater can not show!!!");
                        }
                    }
                });
                // Clearing mDetached after the original attach keeps the flag false once the view
                // is back in a window.
                final Method onAttach = GLSurfaceView.class.getDeclaredMethod("onAttachedToWindow");
                Pine.hook(onAttach, new MethodHook() {
                    @Override
                    public void beforeCall(Pine.CallFrame callFrame) throws Throwable {
                        super.beforeCall(callFrame);
                    }

                    @Override
                    public void afterCall(Pine.CallFrame callFrame) throws Throwable {
                        super.afterCall(callFrame);
                        try {
                            Class<?> glSurfaceViewCls = findGlSurfaceClass(callFrame.thisObject.getClass());
                            final Field mDetached = Objects.requireNonNull(glSurfaceViewCls).getDeclaredField("mDetached");
                            mDetached.setAccessible(true);
                            mDetached.set(callFrame.thisObject, false);
                        } catch (Throwable t) {
                            ExceptionHandlerDelegate.handleException(t);
                        }
                    }
                });
            } catch (NoSuchMethodException e) {
                // Reached when either method is missing from GLSurfaceView; a failed attach lookup
                // leaves the detach hook already installed.
                ExceptionHandlerDelegate.handleException(e);
            }
        }
    }

    /**
     * Walks up from the view's class to the one named exactly GLSurfaceView. For MyGLView extends
     * GLSurfaceView, MyGLView fails and its superclass matches. Returns null when no ancestor
     * matches, which makes the callers' requireNonNull throw.
     */
    public final Class<?> findGlSurfaceClass(Class<?> aClass) {
        AlLog.e("[GT] floater now class: " + aClass.getName());
        String name = "android.opengl.GLSurfaceView";
        if (name.equals(aClass.getName())) {
            return aClass;
        }
        boolean ok = aClass.getSuperclass() != null;
        while (ok) {
            if (name.equals(aClass.getName())) {
                return aClass;
            }
            aClass = aClass.getSuperclass();
            ok = aClass.getSuperclass() != null;
        }
        return null;
    }
}
