/*
 * Fills ranked-user rows from a list of string maps, one map per row, keyed "Number", "Name",
 * "Image" and "Score". Each row is inflated from the layout only when the list view offers no old
 * row to reuse. ImageLoader fetches the profile photo from the site address in the string
 * resources.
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

public class TopListLazyAdapter extends BaseAdapter {
	
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
    /**
     * Per adapter, so no finished activity is kept alive through it.
     */
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader;
	
    /**
     * The inflater comes from the activity itself, while ImageLoader is handed the application
     * context instead.
     */
    public TopListLazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself rather than the row's map; callers that need the data must index
     * the list they passed in.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        View vi = view;
        
        // A recycled row is filled again as it stands; only a missing row is inflated.
        if(view==null)
            vi = inflater.inflate(R.layout.toplist_user_view, null);

        TextView tvNumber = (TextView)vi.findViewById(R.id.tvNumber);
        TextView tvName = (TextView)vi.findViewById(R.id.tvName);
        ImageView imgImage = (ImageView)vi.findViewById(R.id.imgUserPhoto); // thumb image
        TextView tvScore = (TextView)vi.findViewById(R.id.tvScore);
       
	    HashMap<String,String> more = data.get(position);
	    tvNumber.setText(more.get("Number"));
	    tvName.setText(more.get("Name"));
	    // An empty image name selects the placeholder file; otherwise the name is appended to the
	    // profile image folder, so "a.png" loads website_url + "/images/profileImg/a.png".
	    if(more.get("Image").equals(""))
	    {
	    	imageLoader.DisplayImage(activity.getString(R.string.website_url) + "/images/profileImg/noImage.png", imgImage);
	    }
	    else
	    {
	    	imageLoader.DisplayImage(activity.getString(R.string.website_url) + "/images/profileImg/"+more.get("Image"), imgImage);
	    }
	    tvScore.setText(more.get("Score"));
        return vi;
    }
}
