/*
 * Builds a loader whose cache returns the same 4x4 bitmap for every URL and drops puts, then loads
 * a URL into a view. Because the cache always hits, the transformer's ColorDrawable must already
 * be on the view when into returns, with no looper idling or request.
 */
package com.mivaria.operate.support.network;

import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An image already in the memory cache is shown at once, through the transformers given with its URL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkImageViewTest {

    @Test
    public void aCachedImageShowsThroughItsTransformers() {
        Bitmap cached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The first argument is null; only the cache is used in this path.
        NetworkImageLoader loader = new NetworkImageLoader(null, new NetworkImageLoader.ImageCache() {
            public Bitmap getBitmap(String url) {
                return cached;
            }

            public void putBitmap(String url, Bitmap bitmap) {
            }
        });
        Drawable rounded = new ColorDrawable();
        NetworkImageView view = new NetworkImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The transformer ignores the bitmap and returns the prepared drawable, so assertSame can
        // tell it from the cached bitmap.
        loader.url("http://127.0.0.1/avatar.png").transformer(bitmap -> rounded).into(view);
        assertSame(rounded, view.getDrawable());
    }
}
