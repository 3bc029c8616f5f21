package test.mytestbuddy.anatomy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html.ImageGetter;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Image getter for Html.fromHtml: gives back an empty drawable at once, downloads the image of
 * the img tag in the background (an absolute URL, or one relative to website_url), then puts it
 * into that drawable and sets the text again so the text view makes room for it.
 */
public class URLImageParser implements ImageGetter {

	private static final int CACHE_SIZE = 20;

	/**
	 * Images already downloaded, by URL, so the same question drawn again shows them at once.
	 * Only touched on the UI thread.
	 */
	private static Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > CACHE_SIZE;
		}
	};

	private TextView container;
	private Context c;

	public URLImageParser(TextView t, Context c) {
		this.container = t;
		// getActivity() is null once a fragment is detached; the text view's context serves then.
		this.c = (c != null) ? c : t.getContext();
	}

	public Drawable getDrawable(String source) {
		URLDrawable urlDrawable = new URLDrawable();
		if (source == null || source.trim().equals(""))
			return urlDrawable;
		String url = ImageLoader.absoluteUrl(source, c.getResources().getString(R.string.website_url));
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			setImage(urlDrawable, bitmap);
			return urlDrawable;
		}
		ImageGetterAsyncTask task = new ImageGetterAsyncTask(urlDrawable);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		else
			task.execute(url);
		return urlDrawable;
	}

	/**
	 * Puts the bitmap into the wrapper at its density independent size, shrunk to the text
	 * view's width when wider.
	 */
	private void setImage(URLDrawable urlDrawable, Bitmap bitmap) {
		Drawable drawable = new BitmapDrawable(c.getResources(), bitmap);
		float density = c.getResources().getDisplayMetrics().density;
		int width = Math.round(bitmap.getWidth() * density);
		int height = Math.round(bitmap.getHeight() * density);
		int maxWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
		if (maxWidth > 0 && width > maxWidth) {
			height = height * maxWidth / width;
			width = maxWidth;
		}
		drawable.setBounds(0, 0, width, height);
		urlDrawable.setBounds(0, 0, width, height);
		urlDrawable.drawable = drawable;
	}

	private class ImageGetterAsyncTask extends AsyncTask<String, Void, Bitmap> {

		private final URLDrawable urlDrawable;
		private String url;

		ImageGetterAsyncTask(URLDrawable d) {
			this.urlDrawable = d;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			return ImageLoader.loadBitmap(url);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null)
				return;
			cache.put(url, bitmap);
			setImage(urlDrawable, bitmap);
			// Setting the same text again lays it out anew with the image's real size.
			container.setText(container.getText());
			container.invalidate();
			// A list sized once by ListViewSize does not grow with its rows: size it again (the
			// image now comes from the cache, so the measured rows already hold it).
			ViewParent parent = container.getParent();
			while (parent instanceof ViewGroup && !(parent instanceof ListView))
				parent = parent.getParent();
			if (parent instanceof ListView) {
				ListView list = (ListView) parent;
				ViewGroup.LayoutParams params = list.getLayoutParams();
				if (params != null && params.height >= 0)
					ListViewSize.getListViewSize(list, c);
			}
		}
	}

	/**
	 * The drawable handed to the text at once; it draws nothing until the image arrives.
	 */
	private static class URLDrawable extends Drawable {

		Drawable drawable;

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null)
				drawable.draw(canvas);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
