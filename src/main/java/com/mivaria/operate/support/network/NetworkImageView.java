/*
 * Volley NetworkImageView that runs loaded bitmaps through optional transformers before display.
 * Both load methods store the transformers first and then start the load, and setImageBitmap
 * applies them to each non-null bitmap.
 */
package com.mivaria.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.mivaria.operate.support.AlContext;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

  /**
   * Replaced on each load; null means bitmaps are shown as they are.
   */
  public NetworkImageLoader.Transformer[] transformers;

  public NetworkImageView(Context context) {
    super(context);
  }

  public NetworkImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Uses the app-wide loader from AlContext. The transformers are stored before the URL is set,
   * since a cached bitmap is set at once.
   */
  public void setImageUrl(String url, NetworkImageLoader.Transformer... transformers) {
    this.transformers = transformers;
    super.setImageUrl(url, AlContext.imageLoader());
  }

  public void loadImage(String url, NetworkImageLoader loader,
                        NetworkImageLoader.Transformer... transformers) {
    this.transformers = transformers;
    // The caller's loader is used rather than the one from AlContext, so its cache mode and
    // headers apply.
    super.setImageUrl(url, loader);
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    if (bitmap != null && transformers != null) {
      Drawable drawable = null;
      // Each transformer gets a fresh drawable of the original bitmap, not the previous result;
      // with two transformers, only the second one's drawable is shown.
      for (NetworkImageLoader.Transformer transformer : transformers) {
        drawable = transformer.transform(new BitmapDrawable(bitmap));
      }
      // A null result, or an empty transformer array, falls through to showing the plain bitmap.
      if (drawable != null) {
        super.setImageDrawable(drawable);
        return;
      }
    }
    super.setImageBitmap(bitmap);
  }


}
