/*
 * Extends Volley's ImageLoader with a builder that holds a URL, headers, placeholder images, a
 * cache mode and bitmap transformers, then either binds into a NetworkImageView or delivers a
 * Bitmap to a listener. The cache mode picks two independent layers: an in-memory LRU cache passed
 * to ImageLoader, and Volley's disk cache, switched per request in makeImageRequest. URLs pass
 * through domain recovery before loading, and failed image requests are reported back to it.
 * Builder state stays on the instance, so the shared defaultLoader keeps settings between uses.
 */
package com.mivaria.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

public class NetworkImageLoader extends ImageLoader {

  /**
   * NoCache and DiskCache use no memory cache, MemoryCache and DoubleCache use the LRU, and
   * DiskCache and DoubleCache let Volley cache on disk.
   */
  public static final int NoCache = 0;
  public static final int DiskCache = 1;
  public static final int MemoryCache = 2; // default
  public static final int DoubleCache = 3;

  public String url;
  public Map<String, String> headers;
  public int defaultImageRes;
  public int errorImageRes;
  public int cacheMode;
  public Transformer[] transformers;
  public static NetworkImageLoader defaultInstance;

  public interface ImageCache extends com.android.volley.toolbox.ImageLoader.ImageCache {
  }

  public interface Transformer {

    public Drawable transform(BitmapDrawable bitmap);
  }

  public static NetworkImageLoader defaultLoader() {
    if (defaultInstance == null) {
      // Captures NetworkContext.queue now, so NetworkContext.init must have run before the first
      // call.
      defaultInstance = newInstance(MemoryCache);
    }
    return defaultInstance;
  }

  public static NetworkImageLoader newInstance(int cacheMode) {
    ImageCache cache;
    if (cacheMode == DiskCache || cacheMode == NoCache) {
      cache = new NoCache();
    } else {
      cache = new MemoryCache();
    }
    NetworkImageLoader instance = new NetworkImageLoader(NetworkContext.queue, cache);
    instance.cacheMode = cacheMode;
    return instance;
  }

  public NetworkImageLoader(RequestQueue queue, ImageCache imageCache) {
    super(queue, imageCache);
  }

  public NetworkImageLoader url(String url) {
    // The URL is mapped through domain recovery here and again in into and get.
    this.url = NetworkContext.recovery().lookup(url);
    return this;
  }

  public NetworkImageLoader defaultImageResId(int defaultImage) {
    this.defaultImageRes = defaultImage;
    return this;
  }

  public NetworkImageLoader errorImageResId(int errorImage) {
    this.errorImageRes = errorImage;
    return this;
  }

  public NetworkImageLoader extraHeaders(String name, String value) {
    if (headers == null) {
      headers = new HashMap<>();
    }
    // The same name replaces the earlier value; headers stay on the loader for later requests.
    headers.put(name, value);
    return this;
  }

  public NetworkImageLoader transformer(Transformer... transformer) {
    // Replaces any earlier transformers rather than adding to them.
    this.transformers = transformer;
    return this;
  }

  public void into(NetworkImageView view) {
    // Zero means unset, so a zero id leaves the view's existing placeholder in place.
    if (defaultImageRes != 0) {
      view.setDefaultImageResId(defaultImageRes);
    }
    if (errorImageRes != 0) {
      view.setErrorImageResId(errorImageRes);
    }
    view.loadImage(NetworkContext.recovery().lookup(url), this, transformers);
  }

  public void get(final AlListener<Bitmap> listener) {
    get(NetworkContext.recovery().lookup(url), new ImageListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        listener.onFinished(new AlResult<Bitmap>(VolleyModelRequest.toAlResult(error)));
      }

      @Override
      public void onResponse(ImageContainer response, boolean isImmediate) {
        // Volley first calls back immediately, with a null bitmap when nothing is cached; that
        // call is ignored, so the listener only hears of a real bitmap or the network outcome.
        Bitmap bitmap = response.getBitmap();
        if (bitmap != null) {
          listener.onFinished(new AlResult<>(AlResult.OK, bitmap));
        } else if (!isImmediate) {
          // A non-immediate response without a bitmap is reported as a failed result with code 3.
          listener.onFinished(new AlResult<Bitmap>(3, false, "request url success, but no bitmap"));
        }
      }
    });
  }

  @Override
  public com.android.volley.Request<Bitmap> makeImageRequest(final String key, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, String cacheKey) {
    com.android.volley.Response.Listener<Bitmap> listener = new com.android.volley.Response.Listener<Bitmap>() {
      @Override
      public void onResponse(Bitmap response) {
        // Hands the decoded bitmap to ImageLoader, which stores it in the image cache under
        // cacheKey and notifies waiting listeners.
        onGetImageSuccess(cacheKey, response);
      }
    };
    com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        onGetImageError(cacheKey, error);
        // key is the request URL; a missing response, as on a connection failure, is reported as
        // 400.
        if (error.networkResponse != null) {
          // 记录发生网络请求失败的地址
          NetworkContext.recovery().reportHttp(key, error.networkResponse.statusCode);
        } else {
          NetworkContext.recovery().reportHttp(key, 400);
        }
      }
    };

    ImageRequest request = new ImageRequest(key, listener, maxWidth, maxHeight, scaleType,
        Bitmap.Config.ARGB_8888, errorListener) {
      @Override
      public Map<String, String> getHeaders() {
        // Reads the loader's headers when the request runs, so headers added after this call still
        // apply; each call returns a new copy.
        if (headers == null) {
          return new HashMap<>();
        }
        return new HashMap<>(headers);
      }
    };

    // only the disk cache modes let Volley cache the response
    request.setShouldCache(cacheMode == DiskCache || cacheMode == DoubleCache);

    return request;
  }

  public static class NoCache implements ImageCache {

    @Override
    public Bitmap getBitmap(String s) {
      // Always misses, so every load goes to the network or Volley's disk cache.
      return null;
    }

    @Override
    public void putBitmap(String s, Bitmap bitmap) {}
  }


  public static class MemoryCache extends LruCache<String, Bitmap> implements ImageCache {

    /**
     * An 8 MiB budget, counted in bytes by sizeOf.
     */
    public static final int CACHE_SIZE_BYTES = 1024 * 1024 * 8;

    public MemoryCache() {
      super(CACHE_SIZE_BYTES);
    }

    @Override
    public int sizeOf(String key, Bitmap bitmap) {
      // Bytes held: a 100×100 ARGB_8888 bitmap has 400-byte rows, so it counts as 40,000 bytes.
      return (bitmap.getRowBytes() * bitmap.getHeight());
    }

    @Override
    public Bitmap getBitmap(String key) {
      return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
      put(key, bitmap);
    }
  }
}
