/*
 * Moves a session's messages from session_id to new_session_id. DoingDB relabels the Message rows
 * and replaces both sessions' main rows with one row for the new id, built from the old session's
 * main row. It also drops Session table rows when the old id is negative. On success, DBDone
 * records the id pair in Engine, updates the main list and the cached messages, copies the old
 * talking list's ids to the head of the new one, and tells the old list its id changed. The main
 * field carries the parsed row from DoingDB to DBDone.
 */
package msg.task;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Collection;

import me.data.Common;
import me.data.Data;
import me.data.DataTransit;
import me.data.ListData;

import msg.DBServer;
import msg.Engine;
import msg.data.MainListData;
import msg.data.TalkingListData;
import msg.db.FakeSessionTable;
import msg.db.Main;
import msg.db.MainTable;
import msg.db.Message;
import msg.db.MessageTable;

import util.misc.JsonUtils;

public class DBChangingSessionTask extends DBTask
{
 
    public long session_id;
    public long new_session_id;
    private Main main;
	@Override
	public void DoingDB() 
	{
		ContentValues cv = new ContentValues();
		cv.put(MessageTable.COLUMN_SESSION, new_session_id);		
		DBServer.db.update(MessageTable.TABLE_NAME, cv, MessageTable.COLUMN_SESSION+"="+session_id, null);
		
		main = null;
		Message msg = null;
		// Only the first main row of the old session is read (limit "1"). That one row feeds both
		// MainTable.parse and MessageTable.parse because the main table carries the message
		// columns.
		Cursor c = DBServer.db.query(MainTable.TABLE_NAME, null, MessageTable.COLUMN_SESSION+"="+session_id, null, null, null, null, "1");
		if(c!=null)
		{			
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				if(!c.isAfterLast())
				{
					main = MainTable.parse(c);
					msg = MessageTable.parse(c);					
				}				
			}
		}  
		c.close();
		if(main != null)
		{	
			// Both sessions' main rows are deleted before one fresh row is inserted. The new
			// session therefore ends with a single main row that keeps the old row's id, content,
			// time and owner.
			DBServer.db.delete(MainTable.TABLE_NAME, MessageTable.COLUMN_SESSION+"="+session_id, null);	
			DBServer.db.delete(MainTable.TABLE_NAME, MessageTable.COLUMN_SESSION+"="+new_session_id, null);
			ContentValues mainValues = new ContentValues();
			mainValues.put(MainTable.COLUMN_CONTENT, JsonUtils.Encode(msg.content));
			mainValues.put(MainTable.COLUMN_ID, main.id);
			mainValues.put(MainTable.COLUMN_PERSON, msg.person_id);
			mainValues.put(MainTable.COLUMN_SESSION, new_session_id);
			mainValues.put(MainTable.COLUMN_STATUS, msg.status);
			mainValues.put(MainTable.COLUMN_TIME,msg.time);
			mainValues.put(MainTable.COLUMN_TYPE, msg.type);
			mainValues.put(MainTable.COLUMN_OWNER,main.owner_id);
			DBServer.db.insert(MainTable.TABLE_NAME, null, mainValues);
		}
		// Member rows stored under a negative old id are removed; a non-negative old id leaves the
		// Session table unchanged.
		if(session_id<0)
		{
	    	DBServer.db.delete(FakeSessionTable.TABLE_NAME, FakeSessionTable.COLUMN_SESSION+"="+session_id, null);				
		}
	}

	@Override
	public void DBDone(boolean succ) 
	{
		if(succ)
		{
			Engine.makeFakeSessionID(session_id, new_session_id);
			MainListData mainList = (MainListData) Common.GetSingletonsInstance().mDataFactory.FindData(MainListData.class, null);
			// With no main row in the old session the database kept the new session's row, and
			// so does the list.
			if(mainList != null && main != null)
			{
				// Rows are matched by looking up each row's cached Message and comparing its
				// session. The first loop drops the new session's row, and the second replaces the
				// old session's row with main at the head. Both loops run before the relabel loop
				// below, so the old id still matches.
				for(int i=0; i<mainList.mList.length; i++)
				{
					Main temp = (Main) mainList.mList[i];
					Message msg = DBServer.all_messages.get(temp.id);
					if(msg.session_id == new_session_id)
					{
						mainList.RemoveRow(i);
						break;
					}
				}
				for(int i=0; i<mainList.mList.length; i++)
				{
					Main temp = (Main) mainList.mList[i];
					Message msg = DBServer.all_messages.get(temp.id);
					if(msg.session_id == session_id)
					{
						mainList.RemoveRow(i);
						mainList.InsertRowToHead(main);
						break;
					}
				}
			}
			
			// Relabels every cached message of the old session so the cache agrees with the
			// database.
			Collection<Message> msgs = DBServer.all_messages.values();			
			for(Message msg:msgs)
			{
				if(msg.session_id == session_id)
				{
					msg.session_id = new_session_id;
				}
			}	
			
			DataTransit transit = new DataTransit();
			transit.m_lArg0 = session_id;
			TalkingListData talking = (TalkingListData) Common.GetSingletonsInstance().mDataFactory.FindData(TalkingListData.class, transit);
			transit.m_lArg0 = new_session_id;
			TalkingListData talking_new = (TalkingListData) Common.GetSingletonsInstance().mDataFactory.FindData(TalkingListData.class, transit);
			if(talking_new != null && talking!=null)
			{
				// Walking from the last entry to the first and inserting each at the head keeps
				// the old order. For example, [a, b] is inserted as b then a, giving [a, b,
				// ...existing].
				for(int i=talking.mList.length-1; i>=0; i--)
				{
					talking_new.InsertRowToHead(talking.mList[i]);
				}
			}
			if(mainList != null)
			{
				mainList.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
			}
			if (talking_new!=null)
			{
			    	talking_new.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
			}
			// The old list is emptied, then notified with code 1, SESSION_ID_CHANGED and the old
			// and new ids as params.
			if(talking!=null)
			{
				talking.Clean();
				talking.InvokeCallback(1, TalkingListData.SESSION_ID_CHANGED, null, new Long[]{session_id, new_session_id});
			}
		}
	}
}
