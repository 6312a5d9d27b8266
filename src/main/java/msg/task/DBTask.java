/*
 * Base class for database tasks. DoTask hands the task to DBServer, which runs DoingDB and reports
 * back later through finished. GenerateFakeID hands out provisional negative ids.
 */
package msg.task;

import android.content.ContentValues;
import android.database.Cursor;

import msg.DBServer;

import util.misc.utils;
import util.task.TaskItem;

public abstract class DBTask extends TaskItem {
    private boolean finished;

    public DBTask() {
        ;
    }

    @Override
    public int DoTask() {
        DBServer.scheduleTask(this);
        return utils.generateUniqueID();
    }

    public abstract void DoingDB();
    public abstract void DBDone(boolean succ);

    @Override
    public void CancelTask() {
        finished = true;
    }

    /**
     * Runs DBDone and completion at most once, and does nothing after CancelTask. The completion
     * code is 1 on success and -100 on failure.
     */
    public void finished(boolean succ) {
        if (!finished) {
            finished = true;
            DBDone(succ);
            compelete(succ?1:-100);
            DBServer.cleanupMemoery();
        }
    }

    /**
     * Reads the first Fake row, or -1 if the table is empty, replaces all rows with that value
     * minus one, and returns the value read. On a fresh table, calls yield -1, -2, -3 and so on.
     */
    public static final long GenerateFakeID() {
        long fake_id = -1;
        Cursor c = DBServer.db.query("Fake", null, null, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            fake_id = c.getLong(c.getColumnIndex("id"));
        }
        c.close();

        DBServer.db.delete("Fake", null, null);

        ContentValues cv = new ContentValues();
        cv.put("id", fake_id - 1);
        DBServer.db.insert("Fake", null, cv);

        return fake_id;
    }
}
