/*
 * Schema for the main table, which holds message-shaped rows with an extra owner column;
 * DBChangingSessionTask rewrites these rows.
 */
package msg.db;

import android.database.Cursor;

public class MainTable 
{
	public static final String TABLE_NAME = "main";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_SESSION = "session_id";
	public static final String COLUMN_PERSON = "person_id";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_OWNER =  "owner";
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS main"
		+ " ( "
		+ COLUMN_ID + " INTEGER not null, "
		+ COLUMN_TYPE + " INTEGER not null, "
		+ COLUMN_SESSION + " INTEGER not null, "
		+ COLUMN_PERSON + " INTEGER not null, "
		+ COLUMN_CONTENT + " TEXT, "
		+ COLUMN_TIME + " INTEGER not null, "
		+ COLUMN_STATUS + " INTEGER not null, "
		+ COLUMN_OWNER + " INTEGER not null"
		+ " )";

	public final static String CLEAR_TABLE = "DELETE FROM "+TABLE_NAME;
	
	/**
	 * Reads only id and owner from the current row. The other columns share their names with the
	 * Message table, so MessageTable.parse can read them from the same cursor.
	 */
	public static final Main parse(Cursor c)
	{
		Main main = new Main();
		main.id = c.getLong(c.getColumnIndex(COLUMN_ID));
		main.owner_id = c.getLong(c.getColumnIndex(COLUMN_OWNER));
		return main;
	}


}
