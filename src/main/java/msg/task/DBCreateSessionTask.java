/*
 * Finds or creates a session id for a set of persons given as JSON objects. DoingDB loads the
 * Session table grouped by session and reuses the first session with the same number of members
 * that contains every requested person_id. Otherwise it generates a new id and writes one member
 * row per person. In both cases each person's name and logo are saved through
 * DBServer.insertOrUpdatePerson. getSessionID returns the chosen id once DoingDB has run.
 */
package msg.task;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import msg.DBServer;
import msg.db.FakeSessionTable;

import util.misc.JsonUtils;

public class DBCreateSessionTask extends DBTask
{
 
    public ArrayList<Object> persons;//jsonObjects
    private long fake_session_id;
    private boolean combined = false;
	@Override
	public void DoingDB() 
	{
		HashMap<Long,ArrayList<Long>> fake_table = new HashMap<Long,ArrayList<Long>>();
		Cursor c = DBServer.db.query(FakeSessionTable.TABLE_NAME, null, null, null, null, null, null); 
		if(c!=null)
		{			
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					FakeSessionTable.parse(c,fake_table);
					c.moveToNext();
				}
			}
		}  
		
		c.close();
		Set<Long> keys = fake_table.keySet();
		for(long session_id:keys) //for each group
		{
			ArrayList<Long> temp = fake_table.get(session_id); 
			// Matching checks the size and then the membership of each requested id, ignoring
			// order. For example, requested 5 and 6 match a stored group [6, 5].
			boolean equal = temp.size()==persons.size();
			if(equal)
			{
				for(Object person: persons)
				{
					// A person object without person_id reads as 0.
					long person_id = JsonUtils.getLong(person, "person_id", 0);
					if(temp.indexOf(person_id)==-1)
					{
						equal = false;
						break;
					}					
				}				
			}
			if(equal)
			{
				fake_session_id  = session_id;
				combined = true;
				break;
			}
		}
		fake_table.clear();
		keys.clear();
		
		if(combined==false)
		{
			fake_session_id = DBTask.GenerateFakeID();
			// Rows already stored under the generated id are deleted first, so the group holds
			// only these persons.
			DBServer.db.delete(FakeSessionTable.TABLE_NAME,FakeSessionTable.COLUMN_SESSION+"="+fake_session_id, null);
			for(Object person: persons)
			{
				long person_id = JsonUtils.getLong(person, "person_id", 0);				
				ContentValues cv = new ContentValues();
				cv.put(FakeSessionTable.COLUMN_SESSION, fake_session_id);
				cv.put(FakeSessionTable.COLUMN_PERSON, person_id);	
				DBServer.db.insert(FakeSessionTable.TABLE_NAME, null, cv);						
				DBServer.insertOrUpdatePerson(person_id, JsonUtils.getString(person, "name", ""),
						JsonUtils.getString(person, "logo", ""));
			}			
		}
		for(Object person: persons)
		{
			long person_id = JsonUtils.getLong(person, "person_id", 0);
			DBServer.insertOrUpdatePerson(person_id, JsonUtils.getString(person, "name", ""),
					JsonUtils.getString(person, "logo", ""));
		}	
	}

	@Override
	public void DBDone(boolean succ) {}
	public long getSessionID()
	{
		return fake_session_id;
	}

}
