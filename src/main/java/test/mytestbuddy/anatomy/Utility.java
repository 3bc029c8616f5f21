/*
 * Reads one named column of a Cursor's current row as text, giving an empty string on any
 * exception.
 */
package test.mytestbuddy.anatomy;

import android.database.Cursor;

public class Utility 
{
	public static String GetColumnValue(Cursor cur, String ColumnName)
	{
		String strResult = "";
		try
		{
			strResult = cur.getString(cur.getColumnIndex(ColumnName));
		}
		catch(Exception ex)
		{
			strResult = "";
		}
		return strResult;
	}

}
