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
import android.widget.TextView;

/**
 * Image getter for Html.fromHtml: gives back an empty drawable at once, downloads the image of
 * the img tag in the background (an absolute URL, or one relative to website_url), then puts it
 * into that drawable and sets the text again so the text view makes room for it.
 */
public class URLImageParser implements ImageGetter {

	private TextView container;
	private Context c;

	public URLImageParser(TextView t, Context c) {
		this.container = t;
		this.c = c;
	}

	public Drawable getDrawable(String source) {
		// Html.fromHtml asks for the drawable at once, so an empty wrapper is returned. Its bounds
		// stay zero-sized until the bitmap arrives.
		URLDrawable urlDrawable = new URLDrawable();
		// A null or blank source starts no download, and the wrapper stays empty.
		if (source == null || source.trim().equals(""))
			return urlDrawable;
		String url = ImageLoader.absoluteUrl(source, c.getResources().getString(R.string.website_url));
		ImageGetterAsyncTask task = new ImageGetterAsyncTask(urlDrawable);
		// From HONEYCOMB on, execute() runs tasks one after another; the pool lets several images
		// download at once.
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
		// For example, a 200x100 bitmap at density 2 becomes 400x200. In a text view 300 wide,
		// that is cut to 300x150.
		int width = Math.round(bitmap.getWidth() * density);
		int height = Math.round(bitmap.getHeight() * density);
		int maxWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
		// maxWidth is 0 or less before layout, and then no shrinking is done.
		if (maxWidth > 0 && width > maxWidth) {
			// Multiplying before dividing keeps the integer result close: 200*300/400 = 150.
			height = height * maxWidth / width;
			width = maxWidth;
		}
		drawable.setBounds(0, 0, width, height);
		// The text layout reads the wrapper's bounds, while the inner drawable draws at its own.
		urlDrawable.setBounds(0, 0, width, height);
		urlDrawable.drawable = drawable;
	}

	private class ImageGetterAsyncTask extends AsyncTask<String, Void, Bitmap> {

		private final URLDrawable urlDrawable;

		ImageGetterAsyncTask(URLDrawable d) {
			this.urlDrawable = d;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return ImageLoader.loadBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// On a failed download the wrapper stays empty and zero-sized.
			if (bitmap == null)
				return;
			setImage(urlDrawable, bitmap);
			// Setting the same text again lays it out anew with the image's real size.
			container.setText(container.getText());
			container.invalidate();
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
