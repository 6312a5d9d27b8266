/*
 * Deletes one message and then repairs its session's summary row in the "main" table. DoingDB
 * removes the Message row, finds the newest remaining message of the session whose type is not 5,
 * and either rewrites the session's main row from it or deletes that main row when no such message
 * is left. It keeps session_id, the rebuilt Main, needDelete, persons and messages in fields.
 * DBDone reads those fields, so it must run after DoingDB. On success it merges the results into
 * DBServer's caches and updates the main list and the session's talking list.
 */
package msg.task;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;

import me.data.Common;
import me.data.Data;
import me.data.DataTransit;
import me.data.ListData;

import msg.DBServer;
import msg.data.MainListData;
import msg.data.TalkingListData;
import msg.db.Main;
import msg.db.Message;
import msg.db.MessageTable;
import msg.db.Person;

import util.misc.JsonUtils;

public class DBDeleteMessageTask extends DBTask
{
	@Override
	public void DoingDB() {		
		Cursor c = DBServer.db.query("Message", null, "id=" + message_id, null, null, null, null);
		// An unknown message id returns before anything is deleted.
		if (c == null || c.getCount() <= 0) {
			c.close();
			return;
		}
		
		c.moveToFirst();
		session_id = c.getLong(c.getColumnIndex("session_id"));
		c.close();
		
		needDelete = true;
		ArrayList<Long> person_ids = new ArrayList<Long>();
		
		DBServer.db.delete("Message", "id=" + message_id, null);
		
		// This picks the newest surviving message by time, limited to one row; rows with type 5
		// are never chosen.
		c = DBServer.db.query("Message", null, "session_id=" + session_id + " AND type!=5", null, null, null, "time DESC", "1");
		if (c != null && c.getCount() > 0) {
		
			c.moveToFirst();
			if (c.isAfterLast() == false) {
				Message msg =  MessageTable.parse(c);
				// The rebuilt main row takes the id of that message, which the list row shows.
				main.id = msg.id;
				
				// The owner is normally the sender. When the sender is the current account, it
				// falls back in order to the newest message from anyone else, then the existing
				// main row's owner, then the account itself. Example: the latest message is mine
				// and B wrote earlier, so the owner is B.
				long self = Common.GetSingletonsInstance().getAccount().getPersonID();
				if (msg.person_id == self) {
					Cursor cc = DBServer.db.query("Message", 
						null, 
						"session_id=" + session_id + " AND type!=5 AND person_id!=" + self, 
						null, null, null,
						"time DESC", 
						"1");
					if (cc.getCount() > 0) {
						cc.moveToFirst();
						main.owner_id = cc.getLong(cc.getColumnIndex("person_id"));
					}
					else {
						Cursor ccc = DBServer.db.query("main", null, "session_id=" + session_id, null, null, null, null, "1");
						ccc.moveToFirst();
						if (!ccc.isAfterLast()) {
							main.owner_id = ccc.getLong(ccc.getColumnIndex("owner"));
						} else {
							main.owner_id = msg.person_id;
						}
						ccc.close();
					}
					cc.close();
				}
				else {
					main.owner_id = msg.person_id;
				}
				
				ContentValues cv = new ContentValues();
				cv.put("id", main.id);
				cv.put("type", msg.type);
				cv.put("person_id", msg.person_id);
				cv.put("session_id", session_id);
				// A null content is stored as an empty string rather than as encoded JSON.
				cv.put("content", msg.content == null ? "" : JsonUtils.Encode(msg.content));
				cv.put("time", msg.time);
				cv.put("status", msg.status);
				cv.put("owner", main.owner_id);
	            DBServer.db.update("main", cv, "session_id=" + session_id, null);
	            
	            // Both ids are queued for the person lookup and may be the same id.
	            person_ids.add(main.owner_id);
	            person_ids.add(msg.person_id);
	            messages.add(msg);
	            // Clearing the flag tells both the end of DoingDB and DBDone that the main row was
	            // rebuilt, not removed.
	            needDelete = false;
			}
		}
		
		c.close();
				
		if( !needDelete ) {
			DBServer.query_persons(person_ids, persons);
		} else {
			DBServer.db.delete("main", "session_id=" + session_id, null);
		}
	}

	@Override
	public void DBDone(boolean succ)
	{
		if( succ ) {
			Message msg = DBServer.getMessage(message_id);
			if( msg != null
					&& msg.type == Message.TYPE_IMAGE ) {
				// Only image messages whose content has a "local" path get that file deleted, and
				// any failure is ignored.
				String local = JsonUtils.getString( msg.content, "local", null );
				if( local != null ) {
					try {
						File file = new File(local);
						file.delete();
					} catch( Exception e ) {}
				}
				
			}
			
			for( Person p : persons ) {
				DBServer.all_persons.put(p.id, p);
			}
			for( Message m : messages ) {
				DBServer.all_messages.put(m.id, m);
			}
			
			MainListData data = (MainListData) Common.GetSingletonsInstance().mDataFactory.FindData(MainListData.class, null);
			if (data != null) {
				// The row for the session is found through the cached message whose id is the
				// row's id, and only the first match is removed or replaced.
				for (int i = 0; i < data.mList.length; i++) {
					Main temp = (Main) data.mList[i];
					Message msgg = DBServer.all_messages.get(temp.id);
					if ( msgg.session_id == session_id ) {
						if( needDelete ) {
							data.RemoveRow(i);
						} else {
							data.mList[i] = main;
						}
						break;
					}
				}
				
				// Listeners are notified even when no row matched.
				data.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
			}
			
			DataTransit dt = new DataTransit();
			dt.m_lArg0 = session_id;
			// The talking list for the session is looked up by its session id, which is passed in
			// m_lArg0.
			final TalkingListData talkingdata = (TalkingListData) Common.GetSingletonsInstance().mDataFactory.FindData(TalkingListData.class, dt);
			if (talkingdata == null) {
				return;
			}
			// The talking list holds message ids as Long. The deleted id's row is removed, and
			// listeners are notified only if that id is found.
			for (int i = 0; i < talkingdata.mList.length; i++) {
				if (((Long) talkingdata.mList[i]).longValue() == message_id) {
					talkingdata.RemoveRow(i);
					talkingdata.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
					break;
				}
			}
		}
	}
	
	/**
	 * Set by the caller before the task runs.
	 */
	public long message_id;
	/**
	 * The rebuilt main row; its id is the id of the newest remaining message.
	 */
	private Main main = new Main();
	public ArrayList<Person> persons = new ArrayList<Person>();
	public ArrayList<Message> messages = new ArrayList<Message>();
	private long session_id;
	/**
	 * True when the session's main row was deleted because no qualifying message remained.
	 */
	private boolean needDelete;
}
