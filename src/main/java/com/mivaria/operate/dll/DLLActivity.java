/*
 * Activity base class that, once onCreate has run, routes the class loader, resources, assets and
 * theme to the shared DLLImplApk instance. Fragments and views created after that point therefore
 * come from the dynamically loaded package. createFragment loads a fragment class by name through
 * that package's class loader and instantiates it reflectively.
 */
package com.mivaria.operate.dll;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivaria.operate.support.app.AbsActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * 自身使用动态加载类代码，该Activity的子类均会获得这个特性
 */
public abstract class DLLActivity extends AbsActivity {

    /**
     * Stays false during super.onCreate, so the base class setup still uses the activity's own
     * resources and class loader.
     */
    public boolean dllActive;

    @Override
    public Fragment createFragment(String fragmentClassName) {
        Class<?> clazz;
        try {
            clazz = getDllImpl().getClassLoader().loadClass(fragmentClassName);
            Constructor<?> constructors[] = clazz.getDeclaredConstructors();
            // Takes the first declared constructor and calls it with no arguments, which requires
            // that constructor to take none.
            Constructor<?> con = constructors[0];
            con.setAccessible(true);
            Fragment fragment = (Fragment) con.newInstance();
            return fragment;
        } catch (ClassNotFoundException | IllegalAccessException
                | InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
        }
        // Any reflection failure is printed, and the method returns null.
        return null;
    }

    public final DLLImplApk getDllImpl() {
        return DLLImplApk.singleton();
    }

    @Override
    public AssetManager getAssets() {
        if (dllActive) return getDllImpl().getAssets();
        return super.getAssets();
    }

    @Override
    public ClassLoader getClassLoader() {
        if (dllActive) return getDllImpl().getClassLoader();
        return super.getClassLoader();
    }

    @Override
    public Resources getResources() {
        if (dllActive) return getDllImpl().getResources();
        return super.getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        if (dllActive) return getDllImpl().getTheme(super.getTheme());
        return super.getTheme();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dllActive = true;
    }
}
