package test.mytestbuddy.anatomy;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Helper for the local database anatomy.db: createDataBase builds it on first use from the SQL
 * text in the asset anatomy.sql, openDataBase opens it. The asset holds the schema and data, so
 * onCreate and onUpgrade do nothing.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHandler";
	private static final String DB_NAME = "anatomy.db";
	private static final String DB_ASSET = "anatomy.sql";
	/**
	 * onUpgrade does nothing, so raising the version would not rebuild an existing database.
	 */
	private static final int DB_VERSION = 1;

	private final Context mContext;
	private SQLiteDatabase mDataBase;

	public DatabaseHandler(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.mContext = context;
	}

	/**
	 * Builds the database from the asset when its file does not exist yet: one statement a line
	 * ("--" lines are comments), all in one transaction. On failure the half built file is
	 * deleted, so the next call tries again.
	 */
	public void createDataBase() throws IOException {
		// One build at a time: tasks on other threads may open the database at first start too.
		synchronized (DatabaseHandler.class) {
			// An existing file counts as built. The asset is read again only after the file is
			// deleted.
			if (mContext.getDatabasePath(DB_NAME).exists())
				return;
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					mContext.getAssets().open(DB_ASSET), "UTF-8"));
			// Opening through the helper creates the empty file that the statements fill.
			SQLiteDatabase db = getWritableDatabase();
			try {
				db.beginTransaction();
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Each non-blank line must be a whole statement, because a statement
						// spread over lines is sent in pieces. Only lines starting with "--" in
						// the first column are skipped.
						if (line.trim().length() > 0 && !line.startsWith("--"))
							db.execSQL(line);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					reader.close();
				}
			} catch (SQLException e) {
				Log.e(TAG, "createDataBase >>" + e.toString());
				// The helper's handle is closed before the file is deleted.
				super.close();
				mContext.deleteDatabase(DB_NAME);
				throw new IOException("Error building database: " + e.toString());
			}
		}
	}

	/**
	 * Expects createDataBase to have run already, so that the file exists.
	 */
	public void openDataBase() throws SQLException {
		String myPath = mContext.getDatabasePath(DB_NAME).getPath();
		mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public synchronized void close() {
		if (mDataBase != null) {
			mDataBase.close();
			mDataBase = null;
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
