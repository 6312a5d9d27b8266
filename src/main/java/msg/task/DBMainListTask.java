/*
 * Loads every row of the main table, newest first, as the session list. Each row is parsed both as
 * a Main and as a Message, because main rows carry the latest message's columns. The distinct
 * non-zero sender and owner ids are collected and their persons loaded. On success, DBDone caches
 * those persons and messages before the inherited DBDone builds the JSON result.
 */
package msg.task;

import android.database.Cursor;

import java.util.ArrayList;

import msg.DBServer;
import msg.db.Main;
import msg.db.MainTable;
import msg.db.Message;
import msg.db.MessageTable;
import msg.db.Person;

public class DBMainListTask extends DBListTask
{
	public ArrayList<Person> persons = new ArrayList<Person>();
	public ArrayList<Message> messages = new ArrayList<Message>();
	
	@Override
	public void DoingDB() {
		ArrayList<Long> person_ids = new ArrayList<Long>();	
		Cursor c = DBServer.db.query("main", 
				null, 
				null, 
				null, null, null, "time DESC");
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Main main = MainTable.parse(c);
				// The same cursor row feeds both parsers, so each Main pairs with its latest
				// message.
				Message message = MessageTable.parse(c);
				contents.add(main);
				messages.add(message);
				
				long person_id = message.person_id;
				// Zero ids are skipped, and a linear indexOf keeps duplicates out.
				if( person_id != 0 && person_ids.indexOf(person_id) == -1 ) {
					person_ids.add(person_id);
				}
				person_id = main.owner_id;
				if( person_id != 0 && person_ids.indexOf(person_id) == -1 ) {
					person_ids.add(person_id);
				}
				
				c.moveToNext();
			}
		}
		c.close();
		
		DBServer.query_persons(person_ids, persons);
	}
	
	public void DBDone(boolean succ)
	{
		if( succ ) {
			for( Person p : persons ) {
				DBServer.all_persons.put(p.id, p);
			}
			for( Message m : messages ) {
				DBServer.all_messages.put(m.id, m);
			}
		}
		
		// The JSON is built even on failure, with code 0.
		super.DBDone(succ);
	}
}
