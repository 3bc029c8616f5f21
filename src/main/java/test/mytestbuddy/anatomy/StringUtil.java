package test.mytestbuddy.anatomy;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Text helpers; removeUnderlines keeps the links of a text but draws them without an underline.
 */
public class StringUtil {

	/**
	 * Replaces each URLSpan of the text, in place, with one that opens the same URL but draws no
	 * underline.
	 */
	public static void removeUnderlines(Spannable p_Text) {
		// The spans are gathered before the loop, so removing and adding spans inside it does not
		// change what is walked; each new span takes the old one's range and flags.
		URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = p_Text.getSpanStart(span);
			int end = p_Text.getSpanEnd(span);
			int flags = p_Text.getSpanFlags(span);
			p_Text.removeSpan(span);
			p_Text.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
		}
	}

	private static class URLSpanNoUnderline extends URLSpan {

		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// The parent call sets the link colour and underline first, so only the underline is
			// turned off here.
			ds.setUnderlineText(false);
		}
	}
}
