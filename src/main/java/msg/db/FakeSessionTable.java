/*
 * Schema for the Session table, which stores one row per person and session pair, plus a parser
 * that groups those rows by session.
 */
package msg.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class FakeSessionTable 
{
	public static final String TABLE_NAME = "Session";
	
	public static final String COLUMN_SESSION = "session_id";
	public static final String COLUMN_PERSON = "person_id";
	
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS Session"
	+ " ( "
	+ COLUMN_PERSON + " INTEGER not null, "
	+ COLUMN_SESSION + " INTEGER not null"
	+ ")";

	public final static String CLEAR_TABLE = "DELETE FROM "+TABLE_NAME;
	
	
	
	/**
	 * Appends the current row's person to its session's list and creates the list the first time a
	 * session appears. For example, rows (person 7, session -3) and (person 8, session -3) give -3
	 * -> [7, 8]. The cursor must already be on a row.
	 */
	public static  final void parse(Cursor c, HashMap<Long,ArrayList<Long>> hash)
	{
		long person_id = c.getLong(c.getColumnIndex(COLUMN_PERSON));
		long session_id =  c.getLong(c.getColumnIndex(COLUMN_SESSION));
		ArrayList<Long> temp = hash.get(session_id);
		if(temp == null)
		{
			temp = new ArrayList<Long>();
			hash.put(session_id, temp);
		}
		temp.add(person_id);
	}

}
