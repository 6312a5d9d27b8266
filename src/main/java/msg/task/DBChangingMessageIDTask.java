/*
 * Renames a message from messae_id to new_message_id and sets its time, first in both the Message
 * and main tables and then in memory. On success, DBDone updates the cached Message, rewrites
 * matching main-list rows and swaps the id in that session's talking list, firing change
 * callbacks.
 */
package msg.task;

import android.content.ContentValues;

import me.data.Common;
import me.data.Data;
import me.data.DataTransit;
import me.data.ListData;

import msg.DBServer;
import msg.data.MainListData;
import msg.data.TalkingListData;
import msg.db.Main;
import msg.db.MainTable;
import msg.db.Message;
import msg.db.MessageTable;

public class DBChangingMessageIDTask extends DBTask
{
 
    public long messae_id;
    public long new_message_id;
    public long time;
	@Override
	public void DoingDB() 
	{
		ContentValues cv = new ContentValues();
		cv.put(MessageTable.COLUMN_ID, new_message_id);
		cv.put(MessageTable.COLUMN_TIME, time);
		DBServer.db.update(MessageTable.TABLE_NAME, cv, MessageTable.COLUMN_ID+"="+messae_id, null);
		DBServer.db.update(MainTable.TABLE_NAME, cv, MainTable.COLUMN_ID+"="+messae_id, null);
	}

	@Override
	public void DBDone(boolean succ) 
	{
		if(succ)
		{
			// If the message is not in all_messages, every in-memory update is skipped even though
			// the database rows have already changed.
			Message msg = DBServer.all_messages.get(messae_id);
			if(msg==null)
			{
				return;
			}
			msg.id = new_message_id;
			// The same object is also stored under the new id, so lookups by new_message_id find
			// it.
			DBServer.all_messages.put(new_message_id, msg);
			MainListData mainList = (MainListData) Common.GetSingletonsInstance().mDataFactory.FindData(MainListData.class, null);
			if(mainList != null)
			{
				for(Object obj: mainList.mList)
				{
					Main main = (Main) obj;
					if(main.id==messae_id)
					{
						main.id = new_message_id;
					}
				}
				// The main list callback fires whether or not any row matched.
				mainList.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
			}
			DataTransit transit = new DataTransit();
			transit.m_lArg0 = msg.session_id;
			// The talking list is found through the session id in m_lArg0. Only the first matching
			// entry is replaced and notified.
			TalkingListData talking = (TalkingListData) Common.GetSingletonsInstance().mDataFactory.FindData(TalkingListData.class, transit);
			if(talking == null)
			{
				return;
			}
			for(int i=0; i<talking.mList.length; i++)
			{
				if((Long)talking.mList[i]==messae_id)
				{
					talking.mList[i] = new_message_id;
					talking.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
					return;
				}
			}			
		}
	}

}
