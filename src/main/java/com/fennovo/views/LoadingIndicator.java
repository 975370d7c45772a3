/*
 * Builds a looping frame animation from numbered loading images, using the count, duration and
 * auto-reverse option from the loading indicator settings. It starts the animation once the view
 * runs its queued messages.
 */
package com.fennovo.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fennovo.core.ImageCache;
import com.fennovo.core.SettingManager;

public class LoadingIndicator extends ImageView {

  public LoadingIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadImages(context);
  }

  public LoadingIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadImages(context);
  }

  public LoadingIndicator(Context context) {
    super(context);
    loadImages(context);
  }

  AnimationDrawable mAnimation;

  private void loadImages(final Context context) {
    SettingManager settings = SettingManager.getInstance(context);
    ImageCache cache = ImageCache.getInstance(context);
    Resources res = context.getResources();
    mAnimation = new AnimationDrawable();
    int count = settings.loadingIndicatorSettings.numberOfLoadingImages;
    // The duration is spread over twice the frame count, e.g. 1.0 s and 5 images give 1000 / 5 / 2
    // = 100 ms per frame; the count must be at least 1.
    int frameTime = (int)(settings.loadingIndicatorSettings.duration * 1000) / count / 2;

    // without bouncing the frames are shown only once, so each one lasts twice as long
    if (!settings.loadingIndicatorSettings.autoReverse) {
      frameTime *= 2;
    }

    Bitmap bitmaps[] = new Bitmap[count];
    for (int i=0; i<count; i++) {
      bitmaps[i] = cache.loadBitmap("loading/LoadingIndicator" + i + ".png");
      mAnimation.addFrame(new BitmapDrawable(res, bitmaps[i]), frameTime);
    }

    if (settings.loadingIndicatorSettings.autoReverse) {
      // Reverse frames skip both ends, so 5 images play 0,1,2,3,4,3,2,1 and the loop repeats
      // without showing the first or last frame twice.
      for (int i=count-2; i>0; i--) {
        mAnimation.addFrame(new BitmapDrawable(res, bitmaps[i]), frameTime);
      }
    }

    setMinimumWidth(bitmaps[0].getWidth());
    setMinimumHeight(bitmaps[0].getHeight());
    setImageDrawable(mAnimation);
    mAnimation.setOneShot(false);
    mAnimation.setVisible(true, true);

    // Posting delays the start until the view handles its queued messages, after construction has
    // finished.
    post(new Runnable() {
      public void run() {
        mAnimation.start();
      }
    });
  }


}
