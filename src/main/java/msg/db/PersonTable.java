/*
 * Schema for the Person table, with a parser that builds a Person from the cursor's current row.
 */
package msg.db;

import android.database.Cursor;

public class PersonTable 
{
	public static final String TABLE_NAME = "Person";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_LOGO = "logo";
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS Person"
	+ " ( "
	+ COLUMN_ID + " INTEGER not null, "
	+ COLUMN_NAME + " TEXT, "
	+ COLUMN_LOGO + " TEXT"
	+ " )";

	public final static String CLEAR_TABLE = "DELETE FROM "+TABLE_NAME;
	
	/**
	 * Name and logo are TEXT columns without not-null constraints, so either can be empty in the
	 * database.
	 */
	public static  final Person parse(Cursor c)
	{
		Person p = new Person();
		p.id = c.getLong(c.getColumnIndex(COLUMN_ID));
		p.name = c.getString(c.getColumnIndex(COLUMN_NAME));
		p.logo = c.getString(c.getColumnIndex(COLUMN_LOGO));
		return p;
	}

}
