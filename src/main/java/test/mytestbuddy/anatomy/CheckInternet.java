/*
 * Answers on each call, without caching, whether an active network exists and is connected.
 */
package test.mytestbuddy.anatomy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network.
 */
public class CheckInternet {

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
			return false;
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// A null info, meaning no active network, counts as offline.
		return info != null && info.isConnected();
	}
}
