package com.mivaria.operate.im.port.control.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;

/**
 * Authority ${applicationId}.TheePushProvider. ServiceHelper.startProvider calls it where a
 * background service may not be started (Android O and later); call() then runs HostService in
 * the provider's process. It holds no data.
 */
public class TheePushProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // There is nothing to set up. Returning true marks the provider as loaded.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every call starts HostService, whatever method, arg or extras are passed.
        ServiceHelper.startServiceFromProvider(getContext(), HostService.class);
        // The caller never gets a result Bundle back.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The provider holds no data, so queries return null and writes change no rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
