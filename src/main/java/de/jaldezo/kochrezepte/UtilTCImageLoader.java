package de.jaldezo.kochrezepte;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.splunk.mint.Mint;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into ImageViews, off the UI thread. Bitmaps are kept in a memory cache (an
 * eighth of the heap) and, for images the local database has a row for, in the database
 * (DB.SaveImageByURL / LoadImageByURL), so stored recipes show their pictures offline too.
 * Owned by GlobalApplicationState; reach it through getTCImageLoader().
 */
public class UtilTCImageLoader {

	private static final int TIMEOUT_MS = 15000;

	private Context mContext;
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Own threads, so images neither wait for nor hold up the serial AsyncTasks of the web calls.
	 */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UtilTCImageLoader(Context context) {
		mContext = context;
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// in kilobytes, like the cache size
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	/**
	 * Shows the image at url in imageView: at once from the memory cache, else after loading it.
	 *
	 * @param defaultImageResId shown while loading; 0 leaves the view as it is
	 * @param useDBCache        read the image from the local database first and store a downloaded
	 *                          image there
	 * @param checkTag          for recycled list rows: set the image only if the view's tag still
	 *                          equals url when it arrives
	 */
	public void display(final String url, final ImageView imageView, int defaultImageResId, final boolean useDBCache, final boolean checkTag) {
		if (defaultImageResId != 0) {
			imageView.setImageResource(defaultImageResId);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap cached = mMemoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url, useDBCache);
				if (bitmap == null) {
					return;
				}
				mMemoryCache.put(url, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!checkTag || url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Runs on a loader thread. Returns null when the image can't be had.
	 */
	private Bitmap loadBitmap(String url, boolean useDBCache) {
		// a DB of its own: DB keeps its cursor in a field, so instances are not shared across threads
		DB db = useDBCache ? new DB(mContext) : null;
		HttpURLConnection conn = null;
		try {
			if (db != null) {
				Bitmap stored = db.LoadImageByURL(url, 1);
				if (stored != null) {
					return stored;
				}
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (bitmap != null && db != null) {
				// the same test LoadImageByURL uses to tell folder images from recipe images
				db.SaveImageByURL(bitmap, url, !(url.toUpperCase().indexOf("APPKATEGORIEBILDER") > 0));
			}
			return bitmap;
		} catch (Exception e) {
			Mint.logException(e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public Boolean isBitmapInCache(String url) {
		return mMemoryCache.get(url) != null;
	}

	public void removeBitmapFromCache(String url) {
		mMemoryCache.remove(url);
	}

	public void evictAllInCache() {
		mMemoryCache.evictAll();
	}
}
