package test.mytestbuddy.anatomy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Lazy loader for web images in list rows: shows the placeholder at once, downloads the bitmap in
 * the background, keeps it in a small memory cache keyed by URL and sets it only on the image
 * views that still want that URL (list rows are recycled). A failed download keeps the
 * placeholder.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	/**
	 * Counts bitmaps, not bytes: up to 40 are kept whatever their size.
	 */
	private static final int CACHE_SIZE = 40;

	private String WebsiteURL;

	/**
	 * Most recently used last; the eldest bitmap is dropped past CACHE_SIZE. This map and the
	 * two below are only touched on the UI thread.
	 */
	private Map<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// With access order, get moves an entry to the end. The 41st entry drops the least
			// recently used one.
			return size() > CACHE_SIZE;
		}
	};
	/** The URL each image view wants now; weak keys, so dropped rows are not kept alive. */
	private Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();
	/** URLs being downloaded, so a row drawn again does not start a second download. */
	private Set<String> loading = new HashSet<String>();

	public ImageLoader(Context context) {
		WebsiteURL = context.getResources().getString(R.string.website_url);
	}

	/**
	 * Shows the image at url in imageView; a url without a scheme is taken relative to
	 * website_url.
	 */
	public void DisplayImage(String url, ImageView imageView) {
		if (url == null || url.equals("")) {
			// The view's wanted URL is forgotten, so a download still running for its old URL does
			// not replace the placeholder.
			imageViews.remove(imageView);
			imageView.setImageResource(R.drawable.image_placeholder);
			return;
		}
		// Recorded before the cache check, so the latest call for a recycled view wins.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.image_placeholder);
		// add is false while the URL is already loading. That task still sets this view, since the
		// view is now in imageViews.
		if (loading.add(url)) {
			PhotoLoader task = new PhotoLoader(url);
			// Own thread pool where there is one, so slow images do not hold up the app's other
			// tasks on the serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, absoluteUrl(url, WebsiteURL));
			else
				task.execute(absoluteUrl(url, WebsiteURL));
		}
	}

	private class PhotoLoader extends AsyncTask<String, Void, Bitmap> {

		private final String url;

		PhotoLoader(String url) {
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return loadBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Removed even on failure, so a later DisplayImage can try again.
			loading.remove(url);
			if (bitmap == null)
				return;
			memoryCache.put(url, bitmap);
			// Only views whose current URL still matches get the bitmap. Rows recycled to another
			// URL are left alone.
			for (Map.Entry<ImageView, String> entry : imageViews.entrySet()) {
				if (entry.getKey() != null && url.equals(entry.getValue()))
					entry.getKey().setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Returns url as is when it has a scheme, else joined to website_url. Spaces become %20, as
	 * elsewhere in the app.
	 */
	static String absoluteUrl(String url, String WebsiteURL) {
		// With WebsiteURL W, "a b.png" gives W + "/a%20b.png" and "/x.png" gives W + "/x.png".
		url = url.trim().replace(" ", "%20");
		if (url.startsWith("http://") || url.startsWith("https://"))
			return url;
		return url.startsWith("/") ? WebsiteURL + url : WebsiteURL + "/" + url;
	}

	/**
	 * Downloads and decodes one image; null when the request fails, the server answers other
	 * than 200, or the data is no image. Call it off the UI thread.
	 */
	static Bitmap loadBitmap(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 second limits for connecting and for each read.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode.
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			Log.d(TAG, url + " : " + e.toString());
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			if (conn != null)
				conn.disconnect();
		}
	}
}
