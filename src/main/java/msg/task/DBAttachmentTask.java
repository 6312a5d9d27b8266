/*
 * Replaces a stored message's JSON content and then refreshes the views that show it. DoingDB
 * writes the encoded json into the Message row with the matching id. On success, DBDone sets the
 * same object on the cached Message. It fires a change callback on the main list if one of its
 * rows has that id, and on a talking list holding that message id.
 */
package msg.task;

import android.content.ContentValues;

import me.data.Common;
import me.data.Data;
import me.data.DataFactory;
import me.data.ListData;

import msg.DBServer;
import msg.data.MainListData;
import msg.data.TalkingListData;
import msg.db.Main;
import msg.db.Message;
import msg.db.MessageTable;

import util.misc.JsonUtils;

public class DBAttachmentTask extends DBTask
{
 
    public long message_id;
    public Object json;
    
	@Override
	public void DoingDB() 
	{
		ContentValues cv = new ContentValues();
		cv.put(MessageTable.COLUMN_CONTENT, JsonUtils.Encode(json));
		DBServer.db.update(MessageTable.TABLE_NAME, cv, MessageTable.COLUMN_ID+"="+message_id, null);
	}

	@Override
	public void DBDone(boolean succ) 
	{
		if(succ)
		{
			// No callbacks are made when DBServer has no cached message for this id.
			Message message = DBServer.getMessage(message_id);
			if(message!=null)
			{
				message.content = json;
				MainListData mainList = (MainListData) Common.GetSingletonsInstance().mDataFactory.FindData(MainListData.class, null);
				if(mainList != null)
				{
					// Only the first main row with a matching id triggers the callback.
					for(int i=0; i<mainList.mList.length; i++)
					{
						Main temp = (Main) mainList.mList[i];
						if(temp.id ==  message_id)
						{
							mainList.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
							break;
						}
					}
				}
				Common.GetSingletonsInstance().mDataFactory.EnumrateData(TalkingListData.class,null, new DataFactory.EnumrateCallback()
				{
					@Override
					public boolean enumrate(Data data) {
						TalkingListData talking = (TalkingListData) data;
						for(Object msg_id: talking.mList)
						{
							// Talking lists hold message ids as Long. The enumerator returns false
							// once a list matches and notifies it, and returns true otherwise.
							if((Long)msg_id== message_id)
							{
								talking.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
								return false;
							}
						}
						return true;
					}			
				});
			}	
		}
	}

}
