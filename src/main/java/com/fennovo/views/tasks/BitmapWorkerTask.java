/*
 * Loads a bitmap for an AsyncImageView off the main thread. doInBackground expects the image URL
 * and a disk-cache key. It tries ImageCache first, downloads and decodes over HTTP when the cache
 * has nothing, then stores the result under the key. onPostExecute hands the bitmap to the view
 * only if the task was not cancelled and the view still exists and still shows the same URL. The
 * view is held weakly so a running task does not keep it alive, and onCancelled disconnects the
 * download connection if one was opened.
 */
package com.fennovo.views.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.fennovo.core.ImageCache;
import com.fennovo.views.AsyncImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapWorkerTask extends AsyncTask<String, Integer, Bitmap> {

    /** The url for the image to download. */
    private String mUrl;

    /** The options for decoding. */
    private BitmapFactory.Options mOptions;

    /** View holding the image. */
    private WeakReference<AsyncImageView> mImageView;

    /** The connection for downloading the bitmap. */
    private HttpURLConnection mConnection;

    /** The size of the bitmap. */
    private Rect mRect = new Rect();

    public BitmapWorkerTask(final AsyncImageView imageView) {
        super();
        mImageView = new WeakReference<AsyncImageView>(imageView);
        mOptions = new BitmapFactory.Options();
        // RGB_565 uses half the memory per pixel of ARGB_8888 but has no alpha channel.
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565; // Use 16-bits per pixel.
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        final AsyncImageView imageView = mImageView.get();
        // The case-insensitive URL comparison keeps a view that has since been given another URL
        // from showing this image.
        if (!isCancelled() && imageView != null && result != null && mUrl != null
        	&& imageView.getUrl() != null && mUrl.equalsIgnoreCase(imageView.getUrl())) {
            imageView.setImageBitmap(result);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Bitmap bitmap = null;
        // Any other argument count skips all work and returns null; params[0] is the URL,
        // params[1] the cache key.
        if (params.length == 2) {
            mUrl = params[0];
            final AsyncImageView imageView = mImageView.get();
            if (imageView != null) {
                final ImageCache cache = ImageCache.getInstance(imageView.getContext());
                bitmap = cache.loadFromDisk(params[1]);
            }
            // The download runs only on a cache miss with a non-empty URL; a malformed URL leaves
            // url null, so the result stays null.
            if (bitmap == null && (mUrl != null && mUrl.length() > 0)) {
                URL url = null;
                try {
                    url = new URL(params[0]);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (url != null) {
                	try {
                		if (!isCancelled()) {
                            mConnection = (HttpURLConnection) url.openConnection();
                            mConnection.setDoInput(true);
                            mConnection.connect();
                            InputStream in = mConnection.getInputStream();
                            // mRect receives the padding reported by decodeStream, and undecodable
                            // data makes decodeStream return null.
                            bitmap = BitmapFactory.decodeStream(in, mRect, mOptions);
                            in.close();
                            mConnection.disconnect();
                		}
                	} catch (IOException e) {
                		e.printStackTrace();
                	} catch (OutOfMemoryError e) {
                		e.printStackTrace();
                	}
                }
            }
            // The cache write runs for any non-null bitmap, including one just read from disk.
            if (null != bitmap) {
            	final AsyncImageView imgView = mImageView.get();
            	if (imgView != null) {
            		ImageCache.getInstance(imgView.getContext()).putToDisk(params[1], bitmap);
            	}
            }
        }
        return bitmap;
    }
    
    /**
     * This method is invoked after a call in order to cancel a task.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // mConnection is set only once a download has begun, so cancelling before that leaves
        // nothing to disconnect.
        if (mConnection != null) {
            try {
                mConnection.disconnect();
            } catch (Exception e) {
                // Nothing to do here...
            }
        }
    }
}
