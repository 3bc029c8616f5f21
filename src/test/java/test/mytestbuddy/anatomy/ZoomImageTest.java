package test.mytestbuddy.anatomy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** A question's image opens ZoomImage; Save copies a bundled image or queues a server image download. */
@RunWith(RobolectricTestRunner.class)
public class ZoomImageTest {

	/**
	 * Used by both tests for system services, resources and the started-activity record.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void touchedQuestionImageZoomsAndSavesToImagesFolder() throws Exception {
		// Only question 1 (image q_femur) left, so the random question is the one with an image.
		new ConnectionAdapter(app).createDatabase();
		// The file must already exist here, because opening with OPEN_READWRITE and no
		// CREATE_IF_NECESSARY flag does not create it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("anatomy.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DELETE FROM tblQuestions WHERE QId <> 1");
		db.close();

		RandomQuestion random = Robolectric.buildActivity(RandomQuestion.class).setup().get();
		ImageView questionImage = (ImageView) random.findViewById(R.id.imgRQImage);
		assertEquals(R.drawable.q_femur, shadowOf(questionImage.getDrawable()).getCreatedFromResId());
		long now = SystemClock.uptimeMillis();
		// Only a down event at (5, 5) is sent, so ZoomImage must be started from the touch-down
		// alone.
		questionImage.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Intent zoom = shadowOf(app).getNextStartedActivity();
		assertEquals(ZoomImage.class.getName(), zoom.getComponent().getClassName());

		ZoomImage zoomImage = Robolectric.buildActivity(ZoomImage.class, zoom).setup().get();
		ImageView image = (ImageView) zoomImage.findViewById(R.id.imgImage);
		assertEquals(R.drawable.q_femur, shadowOf(image.getDrawable()).getCreatedFromResId());
		AppRun.watch(zoomImage);
		AppRun.click("Save");
		assertEquals("Image Saved.", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Mytestbuddy Images").listFiles();
		assertEquals(1, saved.length);
		// The name must be IMG-, eight digits, a dash, six digits and .jpg. The assertion message
		// shows the actual name on failure.
		assertTrue(saved[0].getName(), saved[0].getName().matches("IMG-\\d{8}-\\d{6}\\.jpg"));
		InputStream bundled = app.getResources().openRawResource(R.drawable.q_femur);
		// The saved file must match the raw resource byte for byte, so the image is copied without
		// re-encoding, despite the .jpg name.
		assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(saved[0].toPath()));
	}

	@Test
	public void serverImageSaveQueuesDownloadOnlyOnline() throws Exception {
		AppRun.startServer();
		// The extra holds a path relative to the website, so Save must download rather than copy a
		// drawable.
		Intent intent = new Intent(app, ZoomImage.class).putExtra("ServerImage", "images/questions/heart.png");
		AppRun.watch(Robolectric.buildActivity(ZoomImage.class, intent).setup().get());
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// While offline, Save must show the toast and queue no request.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AppRun.click("Save");
		assertEquals("Network Unavailable!\nPlease Check Your Internet Connection.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, downloads.getRequestCount());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		AppRun.click("Save");
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		// The download URI is the website URL, a slash, and the extra's path.
		assertEquals(AppRun.websiteUrl() + "/images/questions/heart.png", request.getUri().toString());
		// The download goes to the same folder and name pattern as a saved bundled image.
		assertTrue(request.getDestination().getPath(), request.getDestination().getPath().matches(".*/Mytestbuddy Images/IMG-\\d{8}-\\d{6}\\.jpg"));
	}
}
