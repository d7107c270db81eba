package com.mivaria.operate.support;

/**
 * Creates objects through their no-argument constructors.
 */
public class Reflect {

    /**
     * Returns null when the class is null or cannot be instantiated.
     */
    public static <T> T newInstance(Class<T> clazz) {
        if (clazz == null) return null;
        try {
            java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Private no-argument constructors work too.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Throwable e) {
            AlLog.e(e, "new instance of %s failed", clazz);
            return null;
        }
    }

    /**
     * Loads className and creates it; null when it is missing or not a type.
     */
    public static <T> T newInstance(String className, Class<T> type) {
        if (className == null) return null;
        try {
            Class<?> clazz = Class.forName(className);
            // A class that is not a subtype of type gives null without logging.
            if (!type.isAssignableFrom(clazz)) return null;
            // A failed creation is logged by the other overload and comes back as null, which
            // casts to null.
            return type.cast(newInstance(clazz));
        } catch (Throwable e) {
            AlLog.e(e, "new instance of %s failed", className);
            return null;
        }
    }
}
