/*
 * Wraps the quiz's SQLite database. It reads topics, random questions, options and score
 * summaries, and inserts user responses and accuracy rows. A caller builds it with a Context, then
 * calls createDatabase() and open(), which sets the shared mDb handle that every query and insert
 * uses, and calls close() when done. Each read runs raw SQL and returns a Cursor already moved
 * onto its first row. Read failures are logged and rethrown, while write failures are logged and
 * turned into a return value.
 */
package test.mytestbuddy.anatomy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;

public class ConnectionAdapter {

	protected static final String TAG = "DatabaseHandler";
	private final Context mContext;
	/**
	 * Null until open() succeeds, so any query before open() throws a NullPointerException; the
	 * two save methods catch it and return "0" or false instead.
	 */
	private SQLiteDatabase mDb;
	private DatabaseHandler mDbHelper;

	public ConnectionAdapter(Context context) {
		this.mContext = context;
		mDbHelper = new DatabaseHandler(mContext);
	}

	/**
	 * An IOException from the helper is logged and rethrown as an Error, which callers that catch
	 * only Exception will not catch. The method returns this so open() can be chained.
	 */
	public ConnectionAdapter createDatabase() throws SQLException {
		try {
			mDbHelper.createDataBase();
		} catch (IOException mIOException) {
			Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase");
			throw new Error("UnableToCreateDatabase");
		}
		return this;
	}

	/**
	 * The helper is opened and closed again before mDb is taken from getReadableDatabase(). A
	 * SQLException from any of these steps is logged and rethrown unchanged.
	 */
	public ConnectionAdapter open() throws SQLException {
		try {
			mDbHelper.openDataBase();
			mDbHelper.close();
			mDb = mDbHelper.getReadableDatabase();
		} catch (SQLException mSQLException) {
			Log.e(TAG, "open >>" + mSQLException.toString());
			throw mSQLException;
		}
		return this;
	}

	public void close() {
		mDbHelper.close();
	}
	
	public Cursor getTopic() {
		try {
			String sql ="Select * from tblTopic";
			 
			Cursor mCur = mDb.rawQuery(sql, null);
			// moveToNext() puts the cursor on its first row so callers can read columns directly.
			// On an empty result it returns false and leaves the cursor past the end, so callers
			// should check getCount() first. Every query below does the same step.
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTopics >>" + mSQLException.toString());
			throw mSQLException;
		}
	}
	
	public Cursor getFilterTopic() {
		try {
			// The two inner joins keep only topics with at least one question that has a saved
			// response. DISTINCT drops the repeats that several responses per topic would produce.
			String sql ="Select DISTINCT tp.TopicId, tp.Topic from tblTopic as tp INNER JOIN tblQuestions as qs ON tp.TopicId=qs.TopicId INNER JOIN tblUserResponse as ur ON qs.QId=ur.QId";
			 
			Cursor mCur = mDb.rawQuery(sql, null);
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTopics >>" + mSQLException.toString());
			throw mSQLException;
		}
	}
	
	public Cursor getFilterTopicDateWise(String Today, String LastDate) {
		try {
			String sql;
			String[] args = null;
			// "All" skips the date filter, and a null LastDate throws here before any query runs.
			// Otherwise BETWEEN is inclusive, with LastDate bound as the lower limit, so a
			// LastDate later than Today yields no rows.
			if (LastDate.equals("All")){
				sql ="Select DISTINCT tp.TopicId, tp.Topic from tblTopic as tp INNER JOIN tblQuestions as qs ON tp.TopicId=qs.TopicId INNER JOIN tblUserResponse as ur ON qs.QId=ur.QId ORDER BY tp.Topic";
			} else {
				sql ="Select DISTINCT tp.TopicId, tp.Topic from tblTopic as tp INNER JOIN tblQuestions as qs ON tp.TopicId=qs.TopicId INNER JOIN tblUserResponse as ur ON qs.QId=ur.QId Where ur.ResponseDate BETWEEN ? AND ? ORDER BY tp.Topic";
				args = new String[] { LastDate, Today };
			}
			
			Cursor mCur = mDb.rawQuery(sql, args);
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTopics >>" + mSQLException.toString());
			throw mSQLException;
		}
	}
	
	public Cursor getTopicWiseQuestion(String TopicId) {
		try {
			// ORDER BY RANDOM() LIMIT 1 picks at most one question anew on each call, so repeated
			// calls can return the same question.
			String sql ="Select * from tblQuestions Where TopicId=?  ORDER BY RANDOM() LIMIT 1";
			
			Cursor mCur = mDb.rawQuery(sql, new String[] { TopicId });
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getQuestion >>" + mSQLException.toString());
			throw mSQLException;
		}
	}

	public Cursor getOptions(String QId) {
		try {
			String sql ="Select * from tblOptions Where QId=?";
			
			Cursor mCur = mDb.rawQuery(sql, new String[] { QId });
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getOptions >>" + mSQLException.toString());
			throw mSQLException;
		}
	}

	public Cursor getRandomQuestion() {
		try {
			String sql ="Select * from tblQuestions ORDER BY RANDOM() LIMIT 1";
			
			Cursor mCur = mDb.rawQuery(sql, null);
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getQuestion >>" + mSQLException.toString());
			throw mSQLException;
		}
	}
	public Cursor getBasicDetails() {
		try {
			// TotalAttempted counts rows with Attempt=1. Accuracy is 100 times the sum of Correct
			// over all rows, divided by that count and rounded to two places: 7 correct over 9
			// attempts gives 700/9 = 77.78. With no attempts, SQLite turns the division by zero
			// into NULL.
			String sql ="Select (Select COUNT(*) from tblUserResponse Where Attempt=1) as TotalAttempted, SUM(Correct) as TotalCorrect,"
					+" ROUND((CAST(100*(Select SUM(Correct) from tblUserResponse) as REAL)/CAST((Select COUNT(*) from tblUserResponse Where Attempt=1) as REAL)),2) as Accuracy,"
					+" SUM(Point) as Score from tblUserResponse";
			
			Cursor mCur = mDb.rawQuery(sql, null);
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getQuestion >>" + mSQLException.toString());
			throw mSQLException;
		}
	}
	
	public Cursor getEndTestBasicDetails(String Today, String LastDate) {
		try {
			String sql ="Select (Select COUNT(QID) from tblUserResponse Where Attempt=1 AND ResponseDate BETWEEN ? AND ?) as TotalAttempted, SUM(Correct) as TotalCorrect,"
					+" ROUND((CAST(100*(Select SUM(Correct) from tblUserResponse Where ResponseDate BETWEEN ? AND ?) as REAL)/CAST((Select COUNT(*) from tblUserResponse Where Attempt=1 AND ResponseDate BETWEEN ? AND ?) as REAL)),2) as Accuracy,"
					+" SUM(Point) as Score from tblUserResponse Where ResponseDate BETWEEN ? AND ?";
			// The eight placeholders form four BETWEEN pairs, so LastDate, Today repeats four
			// times in text order. Any change to the placeholders must be matched here.
			String[] args = new String[] { LastDate, Today, LastDate, Today, LastDate, Today, LastDate, Today };
			
			Cursor mCur = mDb.rawQuery(sql, args);
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getQuestion >>" + mSQLException.toString());
			throw mSQLException;
		}
	}
	
	public Cursor getDataAccuracy(String TopicId, String Today, String LastDate) {
		try {
			String sql ="";
			String[] args;
			if (LastDate.equals("All")){
				// Unlike getBasicDetails, this result is unrounded and counts only responses to
				// questions of the given topic: 3 correct out of 4 attempts gives 75.0. The
				// subquery's placeholders come first in the SQL, so each argument array starts
				// with its values.
				sql ="Select CAST(100*SUM(ur.Correct) as REAL)/CAST((Select COUNT(*) from tblUserResponse as ur INNER JOIN tblQuestions as qs ON ur.QId=qs.QId Where ur.Attempt=1 AND qs.TopicId=?) as REAL) as Accuracy from tblQuestions as qs INNER JOIN tblUserResponse as ur ON qs.QId=ur.QId Where qs.TopicId=?";
				args = new String[] { TopicId, TopicId };
			} else {
				sql ="Select CAST(100*SUM(ur.Correct) as REAL)/CAST((Select COUNT(*) from tblUserResponse as ur INNER JOIN tblQuestions as qs ON ur.QId=qs.QId Where ur.Attempt=1 AND qs.TopicId=? AND ur.ResponseDate BETWEEN ? AND ?) as REAL) as Accuracy from tblQuestions as qs INNER JOIN tblUserResponse as ur ON qs.QId=ur.QId Where qs.TopicId=? AND ur.ResponseDate BETWEEN ? AND ?";
				args = new String[] { TopicId, LastDate, Today, TopicId, LastDate, Today };
			}
			
			Cursor mCur = mDb.rawQuery(sql, args);
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getQuestion >>" + mSQLException.toString());
			throw mSQLException;
		}
	}
	
	public String SaveUserResponse(String QId, String OptionId, String Point, String Correct, String ResponseDate, String Attempt){
		String ResponsId;
		try
        {
			ContentValues cv=new ContentValues();
			cv.put("QId", QId);
			cv.put("OptionId", OptionId);
			cv.put("Point", Point);
			cv.put("Correct", Correct);
			cv.put("ResponseDate", ResponseDate);
			cv.put("Attempt", Attempt);
             
			// insert returns the new row id, or -1 when it fails without throwing, so callers can
			// get "-1" here as well as "0" from the catch.
			ResponsId=String.valueOf(mDb.insert("tblUserResponse",null,cv));
    		Log.d("SaveUserResponse","User Response has been Saved.");
        }
        catch (Exception e) 
        {
        	Log.d("SaveUserResponse",e.toString());
        	ResponsId = "0";
        }
		
		return ResponsId;
	}
	
	public boolean SaveAccuracy(String QId, String ResponseId, String Accuracy) {
		boolean IsTrue;
		try
        {
			ContentValues cv=new ContentValues();
			cv.put("QId", QId);
			cv.put("ResponseId", ResponseId);
			cv.put("Accuracy", Accuracy);
             
			mDb.insert("tblAccuracy",null,cv);
    		Log.d("SaveAccuracy","Accuracy has been Saved.");
    		// True means only that no exception was thrown; the row id returned by insert is
    		// discarded.
    		IsTrue = true;
        }
        catch (Exception e) 
        {
        	Log.d("SaveAccuracy",e.toString());
        	IsTrue = false;
        }
		
		return IsTrue;
	}
}
