package test.mytestbuddy.anatomy;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.androidquery.AQuery;

/**
 * Full-screen image viewer: shows either a server image loaded by URL or a bundled drawable; Save
 * downloads the server image or copies the bundled one.
 */
public class ZoomImage extends Activity
{
	TouchImageView imgImage;
	Button btnSave,btnClose;
	String WebsiteURL = null, Image = null,ImageType = null;
	int DeviceVersion = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        this.setContentView(R.layout.zoomimage);
        WebsiteURL 		= this.getResources().getString(R.string.website_url);
        // Build.VERSION.SDK is a string, so it is parsed here; the save handler compares this
        // number with FROYO to choose the download routine.
        DeviceVersion 	= Integer.valueOf(Build.VERSION.SDK); 
        imgImage 		= (TouchImageView) this.findViewById(R.id.imgImage);
        btnSave 		= (Button) this.findViewById(R.id.btnSave);
        btnClose 		= (Button) this.findViewById(R.id.btnClose);
        
        // Assumes the launching intent always carries extras; with none, bundle is null and the
        // next check throws.
        Bundle bundle = getIntent().getExtras();
		
        //Server Image
		if(bundle.getString("ServerImage") != null)
		{
			btnSave.setVisibility(View.VISIBLE);
			ImageType 		= "ServerImage";
			Image 			= bundle.getString("ServerImage");
			AQuery aq = new AQuery(ZoomImage.this);
			// Spaces are encoded as %20 so image names containing spaces still form a valid URL;
			// the same encoding is repeated for the download.
			aq.id(imgImage).progress(R.id.progress).image(WebsiteURL + "/" + Image.replace(" ", "%20"), true, true, 300, 0);
		}
		//internal Image
		else
		{
			btnSave.setVisibility(View.VISIBLE);
			// ImageType holds the drawable name here, so the save handler passes it straight to
			// downloadInternalImage.
			ImageType 		= bundle.getString("Image");
			// getIdentifier returns 0 when no drawable has this name, leaving the view without an
			// image.
			int IntImage 	= this.getResources().getIdentifier(bundle.getString("Image"), "drawable", getApplicationContext().getPackageName());
			imgImage.setImageResource(IntImage);	
		}
		
        btnSave.setOnClickListener(new View.OnClickListener() 
 	    {
 	    	@Override
 	        public void onClick(View arg0) 
 	    	{
 	    		// The marker "ServerImage" set in onCreate decides whether saving needs a network
 	    		// download or just copies the bundled drawable.
 	    		if(ImageType.equals("ServerImage"))
 	        	{
 	    			if (CheckInternet.isConnectingToInternet(ZoomImage.this)) 
 	    			{
 	    				if(DeviceVersion == Build.VERSION_CODES.FROYO) //if Old Device
 	    				{
 	    					DownloadImage.downloadFileOldDevice(WebsiteURL + "/" + Image.replace(" ", "%20"), getApplicationContext());
 	    				}
 	    				else //if New Device
 	    				{
 	    					DownloadImage.downloadFileNewDevice(WebsiteURL + "/" + Image.replace(" ", "%20"), getApplicationContext());
 	    				}
 	    			}
 	    			else
 	    			{
 	    				Toast.makeText(getApplicationContext(),"Network Unavailable!\nPlease Check Your Internet Connection.", Toast.LENGTH_LONG).show();
 	    			}
 	        	}
 	        	else
 	        	{
 	        		DownloadImage.downloadInternalImage(ImageType, getApplicationContext());
 	        	}
 	        }
 	    });
        
        btnClose.setOnClickListener(new View.OnClickListener() 
 	    {
 	    	@Override
 	        public void onClick(View arg0) 
 	    	{
 	    		finish();
 	        }
 	    });
	}

}
