/*
 * Schema for the Message table and the parser that turns one cursor row into a Message.
 */
package msg.db;

import android.database.Cursor;

import util.misc.JsonUtils;

//消息数据库对象
public class MessageTable 
{
	public static final String TABLE_NAME = "Message";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_SESSION = "session_id";
	public static final String COLUMN_PERSON = "person_id";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_STATUS = "status";
	/**
	 * No primary key or unique constraint is declared, so updates keyed on id affect every row
	 * with that id.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS Message"
		+ " ( "
		+ COLUMN_ID + " INTEGER not null, "
		+ COLUMN_TYPE + " INTEGER not null, "
		+ COLUMN_SESSION + " INTEGER not null, "
		+ COLUMN_PERSON + " INTEGER not null, "
		+ COLUMN_CONTENT + " TEXT, "
		+ COLUMN_TIME + " INTEGER not null, "
		+ COLUMN_STATUS + " INTEGER not null"
		+ " )";

	public final static String CLEAR_TABLE = "DELETE FROM "+TABLE_NAME;
	
	/**
	 * Reads every column of the current row. Content is stored as TEXT written elsewhere with
	 * JsonUtils.Encode and is turned back into an object with JsonUtils.Parse.
	 */
	public static final Message parse(Cursor c)
	{
		Message message = new Message();
		message.id = c.getLong(c.getColumnIndex(COLUMN_ID));
		message.type = c.getInt(c.getColumnIndex(COLUMN_TYPE));
		message.person_id = c.getLong(c.getColumnIndex(COLUMN_PERSON));
		message.time = c.getLong(c.getColumnIndex(COLUMN_TIME));
		message.status = c.getInt(c.getColumnIndex(COLUMN_STATUS));
		String str = c.getString(c.getColumnIndex(COLUMN_CONTENT));
		message.content = JsonUtils.Parse(str);
		message.session_id =  c.getLong(c.getColumnIndex(COLUMN_SESSION));
		return message;
	}


}
