package test.mytestbuddy.anatomy;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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
	private static final int DB_VERSION = 1;

	private final Context mContext;
	private SQLiteDatabase mDataBase;

	public DatabaseHandler(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.mContext = context;
	}

	/**
	 * Builds the database from the asset when its file does not exist yet; each statement of the
	 * asset ends with ';' at a line end, and all run in one transaction. On failure the half
	 * built file is deleted, so the next call tries again.
	 */
	public void createDataBase() throws IOException {
		// One build at a time: tasks on other threads may open the database at first start too.
		synchronized (DatabaseHandler.class) {
			if (mContext.getDatabasePath(DB_NAME).exists())
				return;
			SQLiteDatabase db = null;
			BufferedReader reader = null;
			try {
				InputStream is = mContext.getAssets().open(DB_ASSET);
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				db = getWritableDatabase();
				db.beginTransaction();
				try {
					StringBuilder statement = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.startsWith("\uFEFF"))
							line = line.substring(1);
						String trimmed = line.trim();
						if (trimmed.length() == 0 || trimmed.startsWith("--"))
							continue;
						statement.append(line).append('\n');
						if (trimmed.endsWith(";")) {
							execute(db, statement.toString());
							statement.setLength(0);
						}
					}
					execute(db, statement.toString());
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} catch (SQLException e) {
				Log.e(TAG, "createDataBase >>" + e.toString());
				dropDataBase(db);
				throw new IOException("Error building database: " + e.toString());
			} catch (IOException e) {
				Log.e(TAG, "createDataBase >>" + e.toString());
				dropDataBase(db);
				throw e;
			} finally {
				if (reader != null)
					reader.close();
			}
		}
	}

	/**
	 * Runs one statement; skips an empty one and the asset's own BEGIN / COMMIT, since all of it
	 * already runs in one transaction.
	 */
	private static void execute(SQLiteDatabase db, String sql) {
		sql = sql.trim();
		if (sql.length() == 0 || sql.matches("(?is)(BEGIN|COMMIT|END)(\\s+(DEFERRED|IMMEDIATE|EXCLUSIVE))?(\\s+TRANSACTION)?\\s*;?"))
			return;
		db.execSQL(sql);
	}

	private void dropDataBase(SQLiteDatabase db) {
		if (db != null)
			super.close();
		mContext.deleteDatabase(DB_NAME);
	}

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
