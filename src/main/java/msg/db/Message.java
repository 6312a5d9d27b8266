/*
 * In-memory message record filled from the Message or main table, plus the type codes, status
 * codes and JSON key names used with it.
 */
package msg.db;

//消息数据库对象
public class Message
{
	public int  type;
	public long id;
	public long session_id;
	public long person_id;
	/**
	 * Holds whatever JsonUtils.Parse returns for the stored text, so its class depends on the
	 * content.
	 */
	public Object  content;
	public long time;
	public int status;
	
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_HI = 2;
	public static final int TYPE_IMAGE = 3;
	public static final int TYPE_GPS = 4;
	public static final int TYPE_NOTIFICATION = 5;
	public static final int TYPE_SYS_MSG_BY_USER = 6;
	public static final int TYPE_VOICE = 7;
	public static final int TYPE_SYS_MSG_BY_FAKE_USER = 16;
	
	
	public static final int STATUS_NORMAL = 1;
	public static final int STATUS_SENDED = 2;
	public static final int STATUS_READED = 3;
	/**
	 * Key names looked up inside the JSON content.
	 */
	public static final String ATTACHMENT_LOCAL = "local";
	public static final String GPS_ADDR = "address";
	public static final String GPS_LAT="lat";
	public static final String GPS_LNG="lng";
	
	public long mLastID;
}
