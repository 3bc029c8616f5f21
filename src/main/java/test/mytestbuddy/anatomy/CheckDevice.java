package test.mytestbuddy.anatomy;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Tells whether the device has a tablet sized screen (large or xlarge screen layout).
 */
public class CheckDevice {

	/**
	 * Masks out the size bits of screenLayout; large and xlarge both compare at or above LARGE, so
	 * both count as tablets.
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
