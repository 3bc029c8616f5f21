/*
 * Offers three static ways to store a picture in a "Mytestbuddy Images" folder: hand a URL to the
 * system DownloadManager, stream a URL over HttpURLConnection, or copy a drawable resource bundled
 * with the app. Each shows a starting Toast and reports failures through a log entry and a Toast,
 * so it must be called from a thread that can show Toasts. Only the two methods that write the
 * file themselves report "Image Saved.".
 */
package test.mytestbuddy.anatomy;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Saves an image under the "Mytestbuddy Images" folder in external storage (a download manager
 * download under the public Pictures folder), naming it IMG-ddMMyyyy-HHmmss.jpg. Two saves
 * within the same second get the same name.
 */
public class DownloadImage {

	/**
	 * Returns as soon as the request is queued, and DownloadManager fetches and writes the file in
	 * the background. The id from enqueue() is discarded, so no completion message appears here.
	 */
	@SuppressLint({ "InlinedApi", "NewApi", "SimpleDateFormat" })
	public static void downloadFileNewDevice(String imageUrl, Context cntx){

		try {
			Toast.makeText(cntx, "Downloading Image...\nPlease Wait.", Toast.LENGTH_LONG).show();

			// Get date and time
			DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy-HHmmss");
			java.util.Date date = new java.util.Date();
			String CurrentDateTime = dateFormat.format(date);

			File direct = new File(Environment.getExternalStorageDirectory() + "/Mytestbuddy Images");
			if (!direct.exists()) {
				direct.mkdirs();
			}

			DownloadManager mgr = (DownloadManager) cntx.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri downloadUri = Uri.parse(imageUrl);
			DownloadManager.Request request = new DownloadManager.Request(downloadUri);             

			// Wi-Fi and mobile data are allowed but roaming is not, so while roaming the download
			// waits instead of running.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
			.setAllowedOverRoaming(false)
			.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "Mytestbuddy Images/IMG-"+CurrentDateTime+".jpg");
			
			mgr.enqueue(request);

		} catch (Exception e) {
			Log.e("Image Save Error->",e.toString());
			Toast.makeText(cntx, "Couldn't Save Image.\nError:"+e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does the network I/O on the calling thread, which blocks until the whole response body is
	 * copied.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void downloadFileOldDevice(String imageUrl, Context cntx){

		Toast.makeText(cntx, "Downloading Image...\nPlease Wait.", Toast.LENGTH_LONG).show();
		
		File direct = new File(Environment.getExternalStorageDirectory() + "/Mytestbuddy Images");
		if (!direct.exists()) {
			direct.mkdirs();
		}
		
		// Get date and time
		DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy-HHmmss");
		java.util.Date date = new java.util.Date();
		String CurrentDateTime = dateFormat.format(date);

		java.io.InputStream input = null;
		java.io.OutputStream output = null;
		java.net.HttpURLConnection connection = null;
		try {
			java.net.URL url = new java.net.URL(imageUrl);
			connection = (java.net.HttpURLConnection) url.openConnection();
			connection.connect();

			// report a response other than HTTP 200 OK, and save nothing
			if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
				Log.e("Image Save Error->", "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage());
				Toast.makeText(cntx, "Couldn't Save Image.\nError: Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage(), Toast.LENGTH_LONG).show();
				// Returning here still runs the finally block, which finds both streams null and
				// only disconnects.
				return;
			}

			input = connection.getInputStream();
			output = new java.io.FileOutputStream(direct+"/"+"IMG-"+CurrentDateTime+".jpg");      

			// Copies in 4 KB chunks until read() returns -1 at the end of the stream. Writing only
			// count bytes keeps a short last chunk from adding stale bytes.
			byte data[] = new byte[4096];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			Toast.makeText(cntx, "Image Saved.", Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			Log.e("Image Save Error->", e.toString());
			Toast.makeText(cntx, "Couldn't Save Image.\nError:"+e.toString(), Toast.LENGTH_LONG).show();
		} finally {
			// Output closes before input, and the connection is disconnected after both, whichever
			// way the try block ended.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
				Log.e("Image Save Error->",e.toString());
				Toast.makeText(cntx, "Couldn't Save Image.\nError:"+e.toString(), Toast.LENGTH_LONG).show();
			}

			if (connection != null)
				connection.disconnect();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static void downloadInternalImage(String picName, Context cntx){

		Toast.makeText(cntx, "Downloading Image...\nPlease Wait.", Toast.LENGTH_LONG).show();
		java.io.InputStream input = null;
		java.io.OutputStream output = null;
		
		File direct = new File(Environment.getExternalStorageDirectory()+ "/Mytestbuddy Images");
		if (!direct.exists()) {
			direct.mkdirs();
		}
		
		// Get date and time
		DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy-HHmmss");
		java.util.Date date = new java.util.Date();
		String CurrentDateTime = dateFormat.format(date);

		try {
			
			// getIdentifier returns 0 when no drawable is named picName, and openRawResource(0)
			// then throws Resources.NotFoundException, which the catch reports in the error Toast.
			// The copy always gets a .jpg name, whatever format the resource has.
			input = cntx.getResources().openRawResource(cntx.getResources().getIdentifier(picName, "drawable", cntx.getPackageName()));
			output = new java.io.FileOutputStream(direct + "/IMG-"+CurrentDateTime+".jpg");

			byte[] buf = new byte[1024];
			int len;
			while ((len = input.read(buf)) > 0) {
				output.write(buf, 0, len);
			}
			
			// Scans the new file, so the gallery lists it, and only logs the result; the scan runs
			// asynchronously after the "Image Saved" Toast.
			MediaScannerConnection.scanFile(cntx, new String[] { direct + "/IMG-"+CurrentDateTime+".jpg" }, null, 
										new MediaScannerConnection.OnScanCompletedListener() {
								                
								                @Override
								                public void onScanCompleted(String path, Uri uri) {
								                    Log.i("ExternalStorage", "Scanned " + path + ":");
								                    Log.i("ExternalStorage", "-> uri=" + uri);
								                }
											}); 
			
			Toast.makeText(cntx, "Image Saved.", Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			Log.e("Internal Image Save Error->",e.toString());
			Toast.makeText(cntx, "Couldn't Save Image.\nError:"+e.toString(), Toast.LENGTH_LONG).show();
		} finally {
			try {
				// Here input closes before output, the reverse of the order in
				// downloadFileOldDevice.
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (IOException e) {
				Log.e("Internal Image Save Error->",e.toString());
				Toast.makeText(cntx, "Couldn't Save Image.\nError:"+e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

}
