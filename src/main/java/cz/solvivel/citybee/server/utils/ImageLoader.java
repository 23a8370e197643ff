/*
 * Loads images for ImageViews on a pool of three background threads and sets them from the main
 * thread. DisplayImage records the wanted url per view, shows the loading picture and submits an
 * ImageToLoad. That task checks the record, gets a Bitmap from the content provider, the disk
 * cache or the network, and posts it back, where the record is checked again. A view whose url
 * changed in the meantime is left to its newer request.
 */
package cz.solvivel.citybee.server.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import cz.solvivel.citybee.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows images in ImageViews. The view shows R.drawable.loading at once; the image is loaded on a
 * background thread and set on the main thread. Downloaded images are kept as files in the app's
 * cache dir (subfolder "images", file name = hash of the url), so the next display reads the file.
 * A content://citybee.localfile/NAME url is a detail image stored on the device; it is read through
 * the ContentResolver (LocalFileProvider) and not cached again.
 */
public class ImageLoader {
	private static final String TAG = "cz.solvivel.citybee.server.utils.ImageLoader";
	private static final String LOCAL_PREFIX = "content://citybee.localfile/";

	// shared by all loaders: daemon threads, so they never keep the process alive
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// Names every thread of the pool, which is static and so shared by all ImageLoaders;
			// with three threads, at most three images load at once across the app.
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	private File cacheDir;
	private ContentResolver contentResolver;
	/**
	 * Images are posted through the main looper. imageViews below uses weak keys, so a discarded
	 * view drops out without an explicit remove, and the synchronized wrapper is needed because
	 * pool threads and the main thread both read it.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	// the url last asked for each view; a late image for an older url is not shown
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		contentResolver = context.getContentResolver();
	}

	/**
	 * The activity is not needed: the image is handed to the main thread through a Handler.
	 * An empty url leaves the loading image.
	 */
	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		// Recorded before anything else, so any task already queued for this view's previous url
		// sees the change and gives up. A null or empty url is recorded too, which also cancels
		// the older request.
		imageViews.put(imageView, url);
		imageView.setImageResource(R.drawable.loading);
		if (url == null || "".equals(url)) {
			return;
		}
		executor.submit(new ImageToLoad(url, imageView));
	}

	private Bitmap getBitmap(String url) {
		InputStream is = null;
		try {
			if (url.startsWith(LOCAL_PREFIX)) {
				is = contentResolver.openInputStream(Uri.parse(url));
				return BitmapFactory.decodeStream(is);
			}

			// The absolute value of the url's hash is the file name, so the same url always maps
			// to the same file.
			File f = new File(cacheDir, String.valueOf(Math.abs(url.hashCode())));
			if (f.exists()) {
				Bitmap cached = BitmapFactory.decodeFile(f.getAbsolutePath());
				// A cache file that does not decode falls through and is downloaded again over the
				// same file.
				if (cached != null) {
					return cached;
				}
			}

			// stahnuti do cache: download into the cache file
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			try {
				Utils.CopyStream(is, os);
			} finally {
				os.close();
			}
			Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			if (bitmap == null) {
				// not an image, do not keep it
				f.delete();
			}
			return bitmap;
		} catch (Exception e) {
			Log.d(TAG, "Image not loaded: " + url + " (" + e + ")");
			// Any failure returns null, and the view keeps the loading picture.
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private class ImageToLoad implements Runnable {
		String url;
		ImageView imageView;

		ImageToLoad(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			// First check, on the pool thread: the work is skipped if the view was given another
			// url while this task waited.
			if (!url.equals(imageViews.get(imageView))) {
				return;
			}
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null) {
				return;
			}
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Second check, on the main thread: the view may have been given another url
					// while this one downloaded.
					if (url.equals(imageViews.get(imageView))) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
