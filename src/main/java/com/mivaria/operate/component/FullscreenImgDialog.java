package com.mivaria.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

/**
 * Shows one image of a web page over the whole screen, on black; a tap closes it. The image is
 * fetched with the page's URL as referer, as the page itself would.
 */
public class FullscreenImgDialog extends Dialog {

  public final String referer;
  public final String imgUrl;
  public NetworkImageView imageView;

  public FullscreenImgDialog(Activity activity, String referer, String imgUrl) {
    // Fullscreen black theme without a title bar.
    super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    this.referer = referer;
    this.imgUrl = imgUrl;
    setOwnerActivity(activity);
    setCanceledOnTouchOutside(true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    imageView = new NetworkImageView(getContext());
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setBackgroundColor(Color.BLACK);
    // The image fills the dialog, so tapping it is the way to close.
    imageView.setOnClickListener(v -> dismiss());
    setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    NetworkImageLoader loader = NetworkImageLoader.newInstance(NetworkImageLoader.NoCache).url(imgUrl);
    // With an empty or null referer, no referer header is sent.
    if (!TextUtils.isEmpty(referer)) {
      loader.extraHeaders("referer", referer);
    }
    loader.into(imageView);
  }
}
