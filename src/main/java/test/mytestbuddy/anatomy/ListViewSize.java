package test.mytestbuddy.anatomy;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes a ListView to the full height of its rows, so a list inside a ScrollView shows every row
 * instead of scrolling on its own.
 */
public class ListViewSize {

	/**
	 * Measures each row the adapter gives and sets the list's height to their sum plus the
	 * dividers and the list's padding. Before the list is laid out its width is still 0, so the
	 * screen width is used for measuring instead.
	 */
	public static void getListViewSize(ListView myListView, Context context) {
		ListAdapter myListAdapter = myListView.getAdapter();
		if (myListAdapter == null)
			return;

		int width = myListView.getWidth();
		if (width <= 0)
			width = context.getResources().getDisplayMetrics().widthPixels;
		width = width - myListView.getPaddingLeft() - myListView.getPaddingRight();
		// Padding wider than the width would give a negative size; clamping to 0 keeps the spec
		// valid.
		int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY);
		// UNSPECIFIED lets each row take its natural height, so a row with wrapped text counts in
		// full.
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int count = myListAdapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			// With no convertView, every row is inflated fresh, only to be measured.
			View listItem = myListAdapter.getView(i, null, myListView);
			if (listItem == null)
				continue;
			listItem.measure(widthSpec, heightSpec);
			totalHeight += listItem.getMeasuredHeight();
		}
		// Dividers sit only between rows: 3 rows of 40 px with a 2 px divider give 120 + 2 × 2 =
		// 124, before padding.
		if (count > 1)
			totalHeight += myListView.getDividerHeight() * (count - 1);
		totalHeight += myListView.getPaddingTop() + myListView.getPaddingBottom();

		ViewGroup.LayoutParams params = myListView.getLayoutParams();
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
		else
			params.height = totalHeight;
		myListView.setLayoutParams(params);
		myListView.requestLayout();
	}
}
