/*
 * Applies a batch of pushed JSON items in news. Each item's integer selector picks its kind: 1 is
 * a new message, 0 is a status change, and 0 is also the default. New messages are written to the
 * Message table, and their sender to the person table. Status changes update the stored status and
 * are recorded in statusChange. Every item's feedback id is collected. On success, DBDone merges
 * the persons and messages into the caches and applies the status changes to cached messages. It
 * then moves each session with a new non-notification message to the head of the main list and
 * inserts the new ids at the head of the session's talking list. Finally it notifies each affected
 * list once.
 */
package msg.task;

import java.util.ArrayList;
import java.util.Vector;

import me.data.Common;
import me.data.Data;
import me.data.DataFactory;
import me.data.DataTransit;
import me.data.ListData;

import msg.DBServer;
import msg.data.MainListData;
import msg.data.TalkingListData;
import msg.db.Main;
import msg.db.Message;
import msg.db.Person;

import util.misc.JsonUtils;

public class DBReceivingTask extends DBTask
{
	private static final int FEEDBACK_TYPE_STATUS = 0;
	private static final int FEEDBACK_TYPE_MESSAGE = 1;
	
	/**
	 * JSON key whose integer value selects the item kind.
	 */
	private static final String FEEDBACK_TYPE = "bossjiao";
	
	private static final String STATE_CHANGE_MESSAGE_ID = "message_id";
	private static final String STATE_CHANGE_TO = "change_status_to";
	
	private static final String MESSAGE_ID = "id";
	private static final String MESSAGE_TYPE = "type";
	private static final String MESSAGE_PERSON = "person";
	private static final String MESSAGE_SESSION = "session_id";
	private static final String MESSAGE_CONTENT = "content";
	private static final String MESSAGE_TIME = "created_at";
	private static final String MESSAGE_STATUS = "status";
	
	private static final String PERSON_ID = "person_id";
	private static final String PERSON_NAME = "name";
	private static final String PERSON_LOGO = "logo";
	
	private static final String FEEDBACK_ID = "feedback_id";
	
	/**
	 * JSON array set by the caller; its items are read by index.
	 */
	public Object news;
	public ArrayList<Person> persons = new ArrayList<Person>();
	public ArrayList<Message> messages = new ArrayList<Message>();
	
	public ArrayList<StatusChanged> statusChange = new ArrayList<StatusChanged>();
	
	/**
	 * One entry per item, in order, of any kind; an empty string when the key is missing.
	 */
	public ArrayList<String> feedbacks = new ArrayList<String>();
	
	@Override
	public void DoingDB() {
		ArrayList<Long> person_ids = new ArrayList<Long>();		
		
		int len = JsonUtils.length(news);
		for( int i=0;i<len;++i ) {
			Object item = JsonUtils.getObject(news, i);
			
			int bossjiao = JsonUtils.getInteger(item, FEEDBACK_TYPE, FEEDBACK_TYPE_STATUS);
			String feedback = JsonUtils.getString(item, FEEDBACK_ID, "");
			
			if( bossjiao == FEEDBACK_TYPE_MESSAGE ) {
				long message_id = JsonUtils.getLong(item, MESSAGE_ID, 0);
				int type = JsonUtils.getInteger(item, MESSAGE_TYPE, 0);
				Object person = JsonUtils.getObject(item, MESSAGE_PERSON);
				long session_id = JsonUtils.getLong(item, MESSAGE_SESSION, 0);
				Object content = JsonUtils.getObject(item, MESSAGE_CONTENT);
				long created_at = JsonUtils.getLong(item, MESSAGE_TIME, 0);							
				int status = JsonUtils.getInteger(item, MESSAGE_STATUS, 0);
				
				long person_id = JsonUtils.getLong(person, PERSON_ID, 0);
				String name = JsonUtils.getString(person, PERSON_NAME, null);
				String logo = JsonUtils.getString(person, PERSON_LOGO, null);
				
				DataTransit dt = new DataTransit();
				dt.m_lArg0 = session_id;
				TalkingListData talkingdata = (TalkingListData) Common.GetSingletonsInstance().mDataFactory.FindData(TalkingListData.class, dt);
				// The message records the head of the session's open talking list, or -999 when no
				// list is open or the list is empty.
				long tid = -999;
				if( talkingdata != null && talkingdata.mList.length > 0 ) {
					tid = (Long) talkingdata.mList[0];
				}
				
				Message message = new Message();
				message.id = message_id;
				message.session_id = session_id;
				message.type = type;
				message.person_id = person_id;
				message.content = content;
				message.time = created_at;
				message.status = status;
				message.mLastID = tid;
				
				// type 16 messages are stored, and cached, under the current account's person
				if( type == Message.TYPE_SYS_MSG_BY_FAKE_USER ) {
					person_id = Common.GetSingletonsInstance().getAccount().getPersonID();
					name = JsonUtils.getString(Common.GetSingletonsInstance().getAccount().getMe().getData(), "name", "");
					logo = JsonUtils.getString(Common.GetSingletonsInstance().getAccount().getMe().getData(), "logo", "");
					message.person_id = person_id;
				}
					
				// A person is stored and cached only on first sight within the batch, so a
				// repeated sender keeps the first item's name and logo.
				if( person_ids.indexOf(person_id) == -1 ) {
					person_ids.add(person_id);
					
					Person p = new Person();
					p.id = person_id;
					p.name = name;
					p.logo = logo;
					persons.add(p);
					
					DBServer.insertOrUpdatePerson(person_id, name, logo);
				}
				
				// Content is encoded back to a string for storage, and a message id that already
				// exists is updated, not duplicated.
				DBServer.insertOrUpdateMessage(message_id, session_id, type, person_id, JsonUtils.Encode(content), created_at, status);
				messages.add(message);
			}
			else if( bossjiao == FEEDBACK_TYPE_STATUS ) {
				// A missing message id or target status defaults to 0.
				long message_id = JsonUtils.getLong(item, STATE_CHANGE_MESSAGE_ID, 0);
				int status = JsonUtils.getInteger(item, STATE_CHANGE_TO, 0);
				
				DBServer.updateMessageStatus( message_id, status );
				
				StatusChanged ss = new StatusChanged();
				ss.id = message_id;
				ss.status = status;
				statusChange.add(ss);
			}
			
			// Items of any other kind still contribute their feedback id.
			feedbacks.add(feedback);
		}
	}

	@Override
	public void DBDone(boolean succ) {
		if( succ ) {
			for( Person p : persons ) {
				DBServer.all_persons.put(p.id, p);
			}
			for( Message m : messages ) {
				// The caches are merged first so the main-list lookup below can find messages from
				// this same batch.
				DBServer.all_messages.put(m.id, m);
			}
			
			Vector<Data> changed = new Vector<Data>();
			final Vector<TalkingListData> talkings = new Vector<TalkingListData>();
			// When no main list is open, only the talking lists are updated.
			MainListData data = (MainListData)Common.GetSingletonsInstance().mDataFactory.FindData(MainListData.class, null);
			DataFactory factory = Common.GetSingletonsInstance().mDataFactory;
			factory.EnumrateData(TalkingListData.class, null, new DataFactory.EnumrateCallback() {
				@Override
				public boolean enumrate(Data data) {
					TalkingListData t = (TalkingListData) data;
					talkings.addElement(t);
					return true;
				}
			});
			
			for( StatusChanged s : statusChange ) {
				Message m = DBServer.getMessage(s.id);
				if( m != null ) {
					m.status = s.status;
					for( TalkingListData t : talkings ) {
						if( changed.indexOf(t)==-1 && t.getSessionID() == m.session_id ) {
							for( int n=0;n<t.mList.length;++n ) {
								if( ((Long)t.mList[n]).longValue() == m.id ) {
									changed.addElement(t);
									break;
								}
							}
						}
					}
				}
			}
			
			for( Message m : messages ) {
				// Notifications never touch the main list.
				if( m.type != Message.TYPE_NOTIFICATION && data != null ) {
					if( changed.indexOf(data) == -1 ) {
						changed.add(data);
					}
					
					// Removing the session's old row before inserting keeps one row per session.
					// Example: with two new messages m1 and m2 in session S, m1 replaces S's old
					// row, and then m2 finds the m1 row through the cache and replaces it.
					for( int i=0;i<data.mList.length;++i ) {
						Main temp = (Main) data.mList[i];
						Message msg = DBServer.all_messages.get(temp.id);
						if( msg != null && msg.session_id == m.session_id ) {
							data.RemoveRow(i);
							break;
						}
					}
					
					Main main = new Main();
					main.id = m.id;
					// The new row's owner is always the sender, without the owner fallback used
					// when a message is deleted.
					main.owner_id = m.person_id;
					data.InsertRowToHead(main);
				}
				
				// Only the first talking list for the session is updated. An id already present is
				// not inserted again, but the list is still marked changed.
				for( TalkingListData t : talkings ) {
					if( t.getSessionID() == m.session_id ) {
						boolean find = false;
						for( Object o : t.mList )
						{
							if( ((Long)o).longValue() == m.id ) {
								find = true;
								break;
							}
						}
						
						if( !find ) {
							t.InsertRowToHead(m.id);	
						}
						
						if( changed.indexOf(t) == -1 ) {
							changed.addElement(t);
						}
						break;
					}
				}
			}	

			// Notifications are sent only after every change is applied, once per list.
			for( Data d : changed ) {
				d.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
			}
			
			changed.removeAllElements();
			talkings.removeAllElements();
		}
	}
}
