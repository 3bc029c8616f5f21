/*
 * Binds each row map to a discussion_row view, reusing recycled rows, and hands the author's photo
 * to an ImageLoader that fetches it from the website's profile image folder.
 */
package test.mytestbuddy.anatomy;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the forum lists; each row is a map with the keys "Title", "Description", "Name",
 * "DateTime" and "Image" (the author's photo file name, empty when there is none).
 */
public class DiscussionLazyAdapter extends BaseAdapter {
	
	private Activity activity;
	/**
	 * Held by reference, not copied; each row reads its map from it by position.
	 */
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater=null;
	public ImageLoader imageLoader;
	String WebsiteURL;
	
	public DiscussionLazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data=d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(activity.getApplicationContext());
		WebsiteURL = activity.getResources().getString(R.string.website_url);
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the row map.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		View vi = view;
		// A recycled row is reused as it is; only a new row is inflated, with no parent.
		if(view==null)
			vi = inflater.inflate(R.layout.discussion_row, null);

		TextView tvTitle = (TextView)vi.findViewById(R.id.tvTitle);
		TextView tvDescription = (TextView)vi.findViewById(R.id.tvDescription);
		TextView tvName = (TextView)vi.findViewById(R.id.tvName);
		TextView tvDateTime = (TextView)vi.findViewById(R.id.tvDateTime);
		ImageView imgImage = (ImageView)vi.findViewById(R.id.imgUserPhoto); // thumb image
		
		HashMap<String,String> more = data.get(position);
		tvTitle.setText(more.get("Title"));
		tvDescription.setText(more.get("Description"));
		tvName.setText(more.get("Name"));
		tvDateTime.setText(more.get("DateTime"));
		// Anonymous discussions come without a photo and show the default picture.
		if(more.get("Image") == null || more.get("Image").equals(""))
		{
			imageLoader.DisplayImage(WebsiteURL+"/images/profileImg/noImage.png", imgImage);
		}
		else
		{
			// The file name is joined to the profile folder; ImageLoader turns any spaces into %20
			// before it downloads.
			imageLoader.DisplayImage(WebsiteURL+"/images/profileImg/"+more.get("Image"), imgImage);
		}
		return vi;
	}
}
