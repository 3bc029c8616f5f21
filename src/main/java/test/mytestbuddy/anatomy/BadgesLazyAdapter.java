/*
 * Fills a list view with one row per badge map, putting a name, a display name and an image into a
 * reused or newly inflated row. The image comes from a drawable bundled with the app when the
 * map's image value names one. Otherwise it is fetched from the website's badge image folder
 * through the image loader.
 */
package test.mytestbuddy.anatomy;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class BadgesLazyAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Each map is read by the keys BadgeName, BadgeImage and DisplayName; the caller's list itself
	 * is held, so later changes to it show up on the next redraw.
	 */
	private ArrayList<HashMap<String, String>> data;

	/**
	 * Per adapter, so no finished activity is kept alive through it.
	 */
	private LayoutInflater inflater = null;
	public ImageLoader imageLoader;

	public BadgesLazyAdapter(Activity a, ArrayList<HashMap<String, String>> bu_data) {
		activity = a;
		data = bu_data;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself rather than the map, so callers that need the data must index
	 * the list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.badges_user_view, null);

		TextView tvBadgeName = (TextView) vi.findViewById(R.id.tvBadgeName);
		ImageView imgBadge = (ImageView) vi.findViewById(R.id.imgBadge);
		TextView tvDisplayName = (TextView) vi
				.findViewById(R.id.tvDisplayName);

		HashMap<String, String> badgeUser = data.get(position);

		// Setting all values in listview
		tvBadgeName.setText(badgeUser.get("BadgeName"));
		// getIdentifier yields 0 when the package has no drawable of that name, which sends the
		// row to the download branch.
		int id = vi.getResources().getIdentifier(badgeUser.get("BadgeImage"),"drawable",vi.getContext().getPackageName());
		if(id != 0)
		{
			Drawable drawable = vi.getResources().getDrawable(id);
			imgBadge.setImageDrawable(drawable);
		}
		else
			imageLoader.DisplayImage(activity.getString(R.string.website_url) + "/images/Badges/" + badgeUser.get("BadgeImage"), imgBadge);
		tvDisplayName.setText(badgeUser.get("DisplayName"));
		return vi;
	}
}
