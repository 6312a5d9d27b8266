/*
 * Marks the given messages as read in both the Message and main tables. On success it sets the
 * same status on the cached messages and notifies each open talking list that shows any of those
 * messages, once per list.
 */
package msg.task;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Vector;

import me.data.Common;
import me.data.Data;
import me.data.DataFactory;
import me.data.ListData;

import msg.DBServer;
import msg.data.TalkingListData;
import msg.db.Message;

public class DBReadTask extends DBTask {

	@Override
	public void DoingDB() {		
		ContentValues cv = new ContentValues();
        cv.put("status", Message.STATUS_READED);
		
		// A closed database fails the whole task before any row is changed.
		if( !DBServer.db.isOpen() ) {
			throw new RuntimeException( "DBServer db is closed ." );
		}
		
		for( Long mid : message_ids ) {
	        DBServer.db.update("Message", cv, "id=" + mid, null);
	        // A main row changes only when its id equals this message id, that is, when this is
	        // the session's latest message.
	        DBServer.db.update("main", cv, "id=" + mid, null);
		}
	}

	@Override
	public void DBDone(boolean succ) {
		if( succ ) {
			Vector<Data> changed = new Vector<Data>();
			final Vector<TalkingListData> talkings = new Vector<TalkingListData>();
			
			Common.GetSingletonsInstance().mDataFactory.EnumrateData(TalkingListData.class, null, new DataFactory.EnumrateCallback() {
				@Override
				public boolean enumrate(Data data) {
					TalkingListData t = (TalkingListData) data;
					talkings.addElement(t);
					return true;
				}
			});
			
			for( Long mid : message_ids ) {
				Message m = DBServer.getMessage(mid);
				// Ids that getMessage does not return are skipped.
				if( m != null ) {
					m.status = Message.STATUS_READED;
					for( TalkingListData t : talkings ) {
						// The indexOf check stops any list from being added, or notified, twice.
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
			
			for( Data d : changed ) {
				d.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
			}
			
			changed.removeAllElements();
			talkings.removeAllElements();
		}
	}

	public ArrayList<Long> message_ids;
}
