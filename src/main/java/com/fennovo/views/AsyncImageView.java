/*
 * An ImageView that shows a per-name placeholder, then loads the image for a key and URL, either
 * from ImageCache memory or with a BitmapWorkerTask. setName picks the placeholder and setUrl
 * starts a load, with a crossfade from the placeholder to the image. The name, URL and key survive
 * state saving, so a restored view loads its image again. Every step reads mLoading, so a
 * placeholder must be in place before setUrl runs.
 */
package com.fennovo.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fennovo.core.ImageCache;
import com.fennovo.core.MapHelper;
import com.fennovo.model.PointOfInterest;
import com.fennovo.views.tasks.BitmapWorkerTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageView extends ImageView {

  public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    getLoadingImage();
  }

  public AsyncImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    getLoadingImage();
  }

  public AsyncImageView(Context context) {
    super(context);
    getLoadingImage();
  }

  private BitmapWorkerTask mWorker;

  /**
   * One pool of four threads is shared by every instance, so at most four loads run at a time.
   */
  private static ExecutorService mExecutorService = Executors.newFixedThreadPool(4);

  /**
   * Stays true until the first load starts or a cached image is shown; while it is true, setUrl
   * loads even without the immediate flag.
   */
  private boolean mFirst = true;

  /**
   * Resets the name to Other and takes its placeholder from memory, loading and caching it on a
   * miss; every constructor calls this.
   */
  private void getLoadingImage() {
    mName = "Other";
    ImageCache cache = ImageCache.getInstance(getContext());
    mLoading = cache.getFromMemory("Lists/TableViewImageLoading" + mName + ".png");
    if (mLoading == null) {
      mLoading = cache.loadBitmap("Lists/TableViewImageLoading" + mName + ".png");
      cache.put("Lists/TableViewImageLoadingOther.png", mLoading, false);
    }
    super.setImageBitmap(mLoading);
  }

  private String mName = "Other";
  private String mUrl = "";
  private String mKey = "";
  private Bitmap mLoading;

  /**
   * During a crossfade the drawable is a TransitionDrawable whose layer 1 is the loaded image, so
   * that layer is returned rather than the placeholder.
   */
  public Bitmap getBitmap() {
    Drawable d = super.getDrawable();
    BitmapDrawable bmp;
    
    if (d instanceof TransitionDrawable) {
      bmp = (BitmapDrawable)((TransitionDrawable)d).getDrawable(1);
    } else {
      bmp = (BitmapDrawable)d;
    }
    return bmp.getBitmap();
  }

  /**
   * Only a changed name loads a new placeholder; if no bitmap exists for the new name,
   * getLoadingImage falls back to the Other placeholder.
   */
  public void setName(String name) {
    ImageCache cache = ImageCache.getInstance(getContext());
    if (!mName.equals(name)) {
      mLoading = cache.getFromMemory("Lists/TableViewImageLoading" + name + ".png");
      if (mLoading == null) {
        mLoading = cache.loadBitmap("Lists/TableViewImageLoading" + name + ".png");
        if (mLoading != null) {
        cache.put("Lists/TableViewImageLoading" + name + ".png", mLoading, false);
        } else {
          getLoadingImage();
        }
      }
      mName = name;
    }
    super.setImageBitmap(mLoading);
  }

  public String getUrl() {
    return mUrl;
  }

  @Override
  public void setImageBitmap(final Bitmap bitmap) {
    // Crossfades from the placeholder in layer 0 to the new bitmap in layer 1 over 80 ms.
    TransitionDrawable td = new TransitionDrawable(new Drawable[]{
        new BitmapDrawable(getResources(), mLoading),
        new BitmapDrawable(getResources(), bitmap)
        }
    );
    super.setImageDrawable(td);
    td.startTransition(80);
    postInvalidate();
  }

  @Override
  public boolean isOpaque() {
   return true;
  }

  public void setUrl(PointOfInterest poi, final String url, int size, boolean setImmediate) {
    setUrl(MapHelper.buildPoiKey(poi), url, setImmediate);
  }

  /**
   * Name, URL and key are written and read in the same order, so both sides must change together.
   */
  static class SavedState extends BaseSavedState {
    public String name;
    public String url;
    public String key;

    SavedState(Parcelable superState) {
      super(superState);
    }

    private SavedState(Parcel in) {
      super(in);
      this.name = in.readString();
      this.url = in.readString();
      this.key = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeString(this.name);
      out.writeString(this.url);
      out.writeString(this.key);
    }

    public static final Creator CREATOR = new Creator() {
      @Override
      public SavedState createFromParcel(Parcel source) {
        return new SavedState(source);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState ss = new SavedState(superState);
    ss.name = this.mName;
    ss.url = this.mUrl;
    ss.key = this.mKey;
    return ss;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    if (state instanceof SavedState) {
      SavedState savedState = (SavedState) state;
      super.onRestoreInstanceState(savedState.getSuperState());
      setName(savedState.name);
      setUrl(savedState.key, savedState.url, true);
    } else {
      super.onRestoreInstanceState(state);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setUrl(final String key, final String url, boolean immediate) {

    mKey = key;
    ImageCache cache = ImageCache.getInstance(getContext());

    // A null URL, or one equal to the current URL ignoring case, changes nothing, so repeating the
    // same URL does not reload.
    if (((mUrl == null || !mUrl.equalsIgnoreCase(url)) && url != null)) {

      setImageBitmap(mLoading);

      Bitmap bmp = cache.getFromMemory(key);

      // The view takes the placeholder's height while loading; this needs layout params to be set
      // already.
      getLayoutParams().height = mLoading.getHeight();

      if (bmp != null) {
        super.setImageBitmap(bmp);
        mUrl = url;
        mFirst = false;
      } else {
        // not cached yet: load it in the background
        if (immediate || mFirst) {
          // A worker still running for an earlier URL is cancelled before the new one starts.
          if (mWorker != null) {
            mWorker.cancel(true);
          }
          mWorker = new BitmapWorkerTask(this);
          // From Honeycomb on, the shared pool is passed explicitly, because plain execute runs
          // tasks one after another on those versions.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWorker.executeOnExecutor(mExecutorService, url, key);
          } else {
            mWorker.execute(url, key);
          }
          // mUrl changes only when a load actually starts, so a skipped non-immediate call can
          // still load that URL later.
          mUrl = url;
          mFirst = false;
        }
      }
    }
  }
}
