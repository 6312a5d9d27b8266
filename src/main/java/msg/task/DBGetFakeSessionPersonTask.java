/*
 * Resolves session_id through Engine.getSessionID. Only when the result is negative does it
 * collect every person_id listed for that id in the Session table into person_ids. DBDone does
 * nothing, so the caller reads person_ids and the resolved session_id directly after the task
 * finishes.
 */
package msg.task;

import android.database.Cursor;

import java.util.ArrayList;

import msg.DBServer;
import msg.Engine;

public class DBGetFakeSessionPersonTask extends DBTask
{
	public long session_id;
	public ArrayList<Long> person_ids;
	
	@Override
	public void DoingDB() {
		session_id = Engine.getSessionID(session_id);
		// For a non-negative id, person_ids keeps whatever value the caller gave it.
		if( session_id < 0 ) {			
			person_ids = new ArrayList<Long>();	
			Cursor c = DBServer.db.query("Session", 
					new String[]{"person_id"}, 
					"session_id=" + session_id, 
					null, null, null, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					long person_id = c.getLong(c.getColumnIndex("person_id"));
					person_ids.add(person_id);
					c.moveToNext();
				}
			}
			c.close();
		}
	}

	@Override
	public void DBDone(boolean succ) {
		
	}

}
