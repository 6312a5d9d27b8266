/*
 * Loads one page of a conversation's messages, newest first, from the Message table, together with
 * the persons who sent them. It then caches both and passes the message ids and the oldest time to
 * the list base class. Paging uses the inherited timestamp, num, hasmore, contents and stamp.
 */
package msg.task;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

import msg.DBServer;
import msg.db.Message;
import msg.db.MessageTable;
import msg.db.Person;

public class DBSessionMessageTask extends DBListTask {
    public long session_id;
    private ArrayList<Person> persons = new ArrayList<Person>();
    private ArrayList<Message> messages = new ArrayList<Message>();

    public DBSessionMessageTask() {
        ;
    }

    @Override
    public void DoingDB() {
        ArrayList<Long> person_ids = new ArrayList<Long>();

        Cursor c;
        // Asks for one row more than num; that extra row is never read but shows whether an older
        // page exists. A timestamp of 0 means the first page; otherwise only strictly older
        // messages are fetched.
        if (timestamp == 0) {
            c = DBServer.db.query("Message", null, "session_id=" + session_id, null, null, null, "time DESC", num + 1 + "");
        } else {
            c = DBServer.db.query("Message", null, "session_id=" + session_id + " AND time < " + timestamp, null, null, null, "time DESC", num + 1 + "");
        }
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            Message msg = null;
            Message temp;
            while (!c.isAfterLast() && num > 0) {
                --num;
                
                temp = MessageTable.parse(c);
                if (msg != null) {
                    // Each message links to the next older one in the page; the oldest keeps the
                    // value parse gave it.
                    msg.mLastID = temp.id;
                }
                msg = temp;

                messages.add(msg);
                if (person_ids.indexOf(msg.person_id) == -1) {
                    person_ids.add(msg.person_id);
                }

                c.moveToNext();
            }
        }

        // num reaches 0 only when a full page was read. With num 20, 21 rows leave the cursor on
        // the 21st row, so hasmore is true; 15 rows leave num at 5, so hasmore is false.
        hasmore = (num == 0) && !c.isAfterLast();
        
        c.close();

        DBServer.query_persons(person_ids, persons);
    }

    @Override
    public void DBDone(boolean succ) {
        if (succ) {
            {
                Iterator<Person> iterator = persons.iterator();
                Person person;
                while (iterator.hasNext()) {
                    person = iterator.next();
                    DBServer.all_persons.put(person.id, person);
                }
            }

            {
                Iterator<Message> iterator = messages.iterator();
                Message message;
                while (iterator.hasNext()) {
                    message = iterator.next();
                    DBServer.all_messages.put(message.id, message);
                }
            }
        }

        // Runs whether or not the database step succeeded. It comes before super.DBDone so the
        // base class sees the ids and stamp.
        int count = messages.size();
        for (int i = 0; i < count; ++i) {
            contents.add(messages.get(i).id);
        }
        if (count > 0) {
            stamp = messages.get(messages.size()-1).time;
        }
        super.DBDone(succ);
    }
}
