/*
 * List data for one session's messages, fetched by DBSessionMessageTask with the session id fixed
 * at construction.
 */
package msg.data;

import msg.task.DBListTask;
import msg.task.DBSessionMessageTask;

public class TalkingListData extends DBListData
{
	
	/**
	 * Message code sent to this list's callbacks by DBChangingSessionTask when the session is
	 * moved to a new id.
	 */
	public static final int SESSION_ID_CHANGED = 6;
	long mSessionID;
	protected DBListTask createTask()
	{
		DBSessionMessageTask task = new DBSessionMessageTask();
		task.session_id = mSessionID;			
		return task; 
	}
	protected void buildTask(DBListTask task) 
	{
		// Each page asks for 30 rows. A refresh passes timestamp 0, and get-more passes
		// getLastTimeStamp(), so it depends on the rows already loaded.
		task.num = 30;
		if(task.getTaskTag()==0)
		{
			task.timestamp = 0;
		}
		else if(task.getTaskTag()==1)
		{
			task.timestamp = getLastTimeStamp();
		}
	}
	public TalkingListData(long session_id)
	{
		mSessionID = session_id;
	}
	public long getSessionID()
	{
		return mSessionID;
	}
}
