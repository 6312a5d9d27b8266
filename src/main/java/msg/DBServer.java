/*
 * Keeps a per-account SQLite store of private messages, people and per-session summaries, and runs
 * database work off the calling thread. createServer must run first: it may copy in an older
 * shared database file, opens the account's file, checks its schema version, creates the tables
 * and then starts a worker HandlerThread through init. scheduleTask posts a DBTask to that worker.
 * update runs the task's DoingDB under the class lock and posts the outcome to a handler bound to
 * the thread that called createServer, which calls finished. The static db, myself and the two
 * in-memory caches are shared by all methods, and quit tears them down.
 */
package msg;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import me.data.Common;
import me.data.Data;
import me.data.DataFactory;

import msg.data.MainListData;
import msg.data.TalkingListData;
import msg.db.Main;
import msg.db.Person;
import msg.db.PersonTable;
import msg.task.DBTask;

import util.fs.FileManager;
import util.misc.CustomToast;
import util.misc.JsonUtils;

public class DBServer {
	/**
	 * Compared as a plain string with the value stored in the DBVersion table. Any stored value
	 * other than this one, an empty string or the default "0" makes createServer delete and
	 * recreate the file.
	 */
	private static final String DB_VERSION = "0.000004";
	private static Handler mHandler;
	private static Handler mUIThreadHandler;
	private static HandlerThread updateThread;
	/**
	 * Fallback used by scheduleTask when no worker exists, either before createServer or after
	 * quit, and it reports each such task as failed. It is created with no looper argument, so it
	 * binds to the looper of the thread that first loads this class.
	 */
	private static Handler mFaileHandle = new Handler() {
		public void handleMessage(Message msg) {
			DBTask task = (DBTask) msg.obj;
			task.finished(false);
		};
	};
	/**
	 * Filled by init from the signed-in account. getPerson returns this object for the own id, and
	 * insertOrUpdateMessage compares session owners against its id.
	 */
	private static Person myself = new Person();
	public static SQLiteDatabase db = null;

	/**
	 * In-memory caches keyed by id. cleanupMemoery replaces them with maps holding only entries
	 * still referenced by open lists, and quit empties them.
	 */
	public static HashMap<Long, Person> all_persons = new HashMap<Long, Person>();
	public static HashMap<Long, msg.db.Message> all_messages = new HashMap<Long, msg.db.Message>();

	public static final void warningDB() {
		CustomToast.showToast("请插入SD卡，并确保SD卡有足够的空间，否则无法使用私信", false, false);
	}

	/**
	 * Must run after db is set, because the reply handler below reads it. The thread and both
	 * handlers are created only while updateThread is null, so repeated createServer calls reuse
	 * the worker while each call refreshes myself.
	 */
	private static void init() {
		me.data.Person account = Common.GetSingletonsInstance().getAccount().getMe();
		Object myInfo = account.getPersonInfo();
		myself.id = account.getPersonID();
		myself.name = JsonUtils.getString(myInfo, "name", "");
		myself.logo = JsonUtils.getString(myInfo, "logo", "");
		if (updateThread == null) {
			updateThread = new HandlerThread("update");
			updateThread.start();
			mHandler = new Handler(updateThread.getLooper()) {
				public void handleMessage(Message msg) {
					DBServer.update(msg);
				};
			};
			// Bound to the looper of the thread calling init, so finished runs there. what==1
			// means DoingDB returned normally. arg2==1 means it threw, which shows the warning
			// toast and reopens db if it was closed, throwing when that reopen fails.
			mUIThreadHandler = new Handler() {
				public void handleMessage(Message msg) {
					((DBTask) msg.obj).finished(msg.what == 1);
					if (msg.arg2 == 1) {
						DBServer.warningDB();
						if (!db.isOpen()) {
							if (!restartServer()) {
								throw new RuntimeException("db is closed. ");
							}
						}
					}
				};
			};
		}
	}

	/**
	 * Stops the worker and nulls mUIThreadHandler first, so an update already queued logs
	 * "DBServer is quit." instead of running against the closed db. It shares update's lock, so
	 * it waits for a task in progress and never closes the db under it.
	 */
	public static synchronized void quit() {
		try {
			mHandler.getLooper().quit();
			updateThread.quit();
			mUIThreadHandler = null;
			mHandler = null;
			updateThread = null;
			all_persons.clear();
			all_messages.clear();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread. A null mUIThreadHandler means quit already ran, so the task is
	 * dropped after logging and finished is never called for it.
	 */
	private static synchronized void update(Message msg) {
		DBTask task = (DBTask) msg.obj;

		if (mUIThreadHandler == null) {
			try {
				throw new RuntimeException("DBServer is quit.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Message m = mUIThreadHandler.obtainMessage();
			m.obj = task;
			// arg1 carries the original what, which scheduleTask leaves at 0. The reply handler
			// does not read it.
			m.arg1 = msg.what;
			m.arg2 = 0;

			try {
				task.DoingDB();
				m.what = 1;
			} catch (Exception e) {
				e.printStackTrace();
				m.what = 0;
				m.arg2 = 1;
			}
			mUIThreadHandler.sendMessage(m);
		}
	}

	/**
	 * Creates the DBVersion table if absent and reads the version column of its first row,
	 * defaulting to "0" when the table is empty. A match, an empty string or "0" counts as
	 * compatible, and the last two also write DB_VERSION. Any other value, a null db or any
	 * exception returns false.
	 */
	private static boolean checkDbVersion(SQLiteDatabase db) {
		try {
			if (db != null) {
				String sql = "CREATE TABLE IF NOT EXISTS DBVersion ( key TEXT, version TEXT )";
				db.execSQL(sql);
				String versionInDB = "0";
				Cursor cursor = db.query("DBVersion", null, null, null, null,
						null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Column index 1 is version, given the column order in the CREATE
						// statement above.
						versionInDB = cursor.getString(1);
					}
					cursor.close();
				}
				if (versionInDB.equals(DB_VERSION)) {
					return true;
				} else if (versionInDB.equals("")) {
					updateVersion(db);
					return true;
				} else if (versionInDB.equals("0")) {
					updateVersion(db);
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static void updateVersion(SQLiteDatabase dbUtil) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("version", DB_VERSION);
		dbUtil.replace("DBVersion", null, contentvalues);
	}

	/**
	 * Reopens the account's database file after it was closed, without recreating tables or
	 * restarting the worker. It returns true when db is already open and false only when opening
	 * throws.
	 */
	public static boolean restartServer() {
		boolean success = true;

		long person_id = Common.GetSingletonsInstance().getAccount().getMe()
				.getPersonID();
		if (db == null || !db.isOpen()) {
			if (db != null) {
				db.close();
			}
			String fullPath = FileManager.getFullPath(".message/"
					+ String.valueOf(person_id) + "/db.sql");
			try {
				db = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
				db.setLockingEnabled(true);
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Returns true at once when db is already open. Otherwise the copy-in, open, version check and
	 * table creation run in that order. False comes back only when table creation or init throws,
	 * since earlier failures are caught.
	 */
	public static boolean createServer() {
		boolean success = true;

		long person_id = Common.GetSingletonsInstance().getAccount().getMe()
				.getPersonID();

		if (DBServer.db != null && DBServer.db.isOpen()) {
			return true;
		}

		String dbPath = FileManager.getFullPath(".message/"
				+ String.valueOf(person_id) + "/db.sql");

		// Local handle shadowing the static field. The static db is assigned only after all tables
		// exist.
		SQLiteDatabase db = null;

		// 移动数据库
		try {
			String dir = new File(dbPath).getParent();
			File db_dir = new File(dir);
			// The copy-in is tried only when the account's directory is new. The older shared file
			// at .message/db.sql is copied in when it holds Message or Session rows for this
			// person; otherwise the account starts with a new file.
			if (!db_dir.exists()) {
				db_dir.mkdirs();
				String oldDbPath = FileManager.getFullPath(".message/db.sql");
				try {
					File odlDbFile = new File(oldDbPath);
					if (odlDbFile.exists()) {
						boolean hasMsg = false;
						SQLiteDatabase db_olddb = null;
						db_olddb = SQLiteDatabase.openDatabase(oldDbPath, null,
								SQLiteDatabase.OPEN_READWRITE);
						if (db_olddb != null) {
							// person_id is a long, so concatenating it into the SQL yields only
							// digits and an optional minus sign.
							String sqlString = "select * from Message where person_id = "
									+ person_id;
							Cursor cursor = db_olddb.rawQuery(sqlString, null);
							if (cursor != null) {
								if (cursor.getCount() > 0) {
									hasMsg = true;
								}
								cursor.close();
							}
							if (!hasMsg) {
								sqlString = "select * from Session where person_id = "
										+ person_id;
								cursor = db_olddb.rawQuery(sqlString, null);
								if (cursor != null) {
									if (cursor.getCount() > 0) {
										hasMsg = true;
									}
									cursor.close();
								}
							}
						}

						if (hasMsg) { // 数据库包含本人的私信
							// 拷贝数据库到新的位置
							FileInputStream fis = new FileInputStream(
									odlDbFile);
							FileOutputStream fos = new FileOutputStream(dbPath);
							int len = 0;
							byte[] buff = new byte[512];
							// Copies in 512-byte chunks until read returns -1 at end of file.
							while ((len = fis.read(buff)) != -1) {
								fos.write(buff, 0, len);
								fos.flush();
							}
							fos.close();
							fis.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}

		try {
			db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			db.setLockingEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();

		}
		try {
			// An incompatible or unreadable version deletes the file and reopens a fresh database.
			// The second checkDbVersion then finds an empty DBVersion table and writes DB_VERSION.
			if (!checkDbVersion(db)) {
				db.close();
				new File(dbPath).delete();
				db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
				db.setLockingEnabled(true);
				checkDbVersion(db);
			}
		} catch (Exception e) {
		}
		try {
			// IF NOT EXISTS makes these statements no-ops on a copied or existing file. The main
			// table has the columns of Message plus owner, and insertOrUpdateMessage keys it by
			// session_id.
			String person_sql = "CREATE TABLE IF NOT EXISTS Person ( id INTEGER not null, name TEXT, logo TEXT )";
			db.execSQL(person_sql);
			String message_sql = "CREATE TABLE IF NOT EXISTS Message ( id INTEGER not null, type INTEGER not null, session_id INTEGER not null, person_id INTEGER not null, content TEXT, time INTEGER not null, status INTEGER not null )";
			db.execSQL(message_sql);
			String main_sql = "CREATE TABLE IF NOT EXISTS main ( id INTEGER not null, type INTEGER not null, session_id INTEGER not null, person_id INTEGER not null, content TEXT, time INTEGER not null, status INTEGER not null, owner INTEGER not null )";
			db.execSQL(main_sql);
			String session_sql = "CREATE TABLE IF NOT EXISTS Session ( person_id INTEGER not null, session_id INTEGER not null)";
			db.execSQL(session_sql);
			String fake_sql = "CREATE TABLE IF NOT EXISTS Fake ( id INTEGER not null )";

			db.execSQL(fake_sql);

			// Published before init, whose reply handler reads db.
			DBServer.db = db;
			init();
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Deletes every row of the five data tables but keeps DBVersion, so the file stays compatible.
	 * Errors are ignored, and a closed or null db is skipped.
	 */
	public static void clear_all() {
		if (db != null && db.isOpen()) {
			try {
				db.execSQL("DELETE FROM Person");
				db.execSQL("DELETE FROM Message");
				db.execSQL("DELETE FROM main");
				db.execSQL("DELETE FROM Session");
				db.execSQL("DELETE FROM Fake");
				System.out.println("@@@: clear all db ");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds an IN list from the ids and appends a parsed Person to persons for each matching row.
	 * For ids 3 and 7 the clause is "id in (3,7)". Results are not necessarily in the order of
	 * person_ids, and ids with no row add nothing.
	 */
	public static void query_persons(ArrayList<Long> person_ids,
			ArrayList<Person> persons) {
		StringBuffer buffer = new StringBuffer();
		buffer.append('(');
		for (Long p : person_ids) {
			buffer.append(p);
			buffer.append(',');
		}
		if (person_ids.size() > 0) {
			buffer.deleteCharAt(buffer.length() - 1);
		}
		buffer.append(')');

		Cursor c = db.query("Person", null, "id in " + buffer.toString(), null,
				null, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Person p = PersonTable.parse(c);
				persons.add(p);
				c.moveToNext();
			}
		}
		c.close();
	}

	/**
	 * Updates or inserts one Person row keyed by id, storing a null name or logo as an empty
	 * string. A closed db is reopened first, and a failed reopen throws.
	 */
	public static void insertOrUpdatePerson(long person_id, String name,
			String logo) {
		if (!db.isOpen()) {
			if (!restartServer()) {
				throw new RuntimeException("db is closed. ");
			}
		}
		Cursor c = db.query("Person", null, "id=" + person_id, null, null, null,
				null);
		if (c.getCount() > 0) {
			ContentValues cv = new ContentValues();
			cv.put("name", name == null ? "" : name);
			cv.put("logo", logo == null ? "" : logo);
			db.update("Person", cv, "id=" + person_id, null);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("id", person_id);
			cv.put("name", name == null ? "" : name);
			cv.put("logo", logo == null ? "" : logo);
			db.insert("Person", null, cv);
		}
		c.close();
	}

	/**
	 * Updates or inserts the Message row by id, then, except for TYPE_NOTIFICATION, copies the
	 * same values into the session's main row so that row tracks the latest message. The stored
	 * owner is kept when it is someone else and otherwise set to this message's person_id. For
	 * example, a stored owner 42 stays 42 even when the new message comes from myself, while a
	 * stored owner equal to myself.id becomes this message's sender.
	 */
	public static void insertOrUpdateMessage(long message_id, long session_id,
			int type, long person_id, String content, long time, int status) {
		if (!db.isOpen()) {
			if (!restartServer()) {
				throw new RuntimeException("db is closed. ");
			}
		}
		ContentValues cv = new ContentValues();
		cv.put("id", message_id);
		cv.put("type", type);
		cv.put("person_id", person_id);
		cv.put("session_id", session_id);
		cv.put("content", content == null ? "" : content);
		cv.put("time", time);
		cv.put("status", status);

		Cursor c = db.query("Message", null, "id=" + message_id, null, null,
				null, null);
		if (c.getCount() > 0) {
			db.update("Message", cv, "id=" + message_id, null);
		} else {
			db.insert("Message", null, cv);
		}
		c.close();
		// type 5 messages are not shown in the main list
		if (type != msg.db.Message.TYPE_NOTIFICATION) {
			// update main_list
			c = db.query("main", null, "session_id=" + session_id, null, null,
					null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				long owner_id = c.getLong(c.getColumnIndex("owner"));
				if (owner_id != myself.id) {
					cv.put("owner", owner_id);
				} else {
					cv.put("owner", person_id);
				}
				db.update("main", cv, "session_id=" + session_id, null);
			} else {
				cv.put("owner", person_id);
				db.insert("main", null, cv);
			}
			c.close();
		}
	}

	/**
	 * Sets status on the Message row if it exists, and on any main row whose id equals message_id,
	 * which matches only while that message is its session's latest entry.
	 */
	public static void updateMessageStatus(long message_id, int status) {
		if (!db.isOpen()) {
			if (!restartServer()) {
				throw new RuntimeException("db is closed. ");
			}
		}
		// update Message
		Cursor c = db.query("Message", null, "id=" + message_id, null, null,
				null, null);
		if (c.getCount() > 0) {
			ContentValues cv = new ContentValues();
			cv.put("status", status);
			db.update("Message", cv, "id=" + message_id, null);
		}
		c.close();

		// update main
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		db.update("main", cv, "id=" + message_id, null);
	}

	/**
	 * Posts the task to the worker when one exists; otherwise it goes to mFaileHandle and finishes
	 * with false. The new Message's what stays 0.
	 */
	public static void scheduleTask(DBTask task) {
		if (mHandler != null) {
			Message msg = new Message();
			msg.obj = task;
			mHandler.sendMessage(msg);
		} else {
			Message msg = mFaileHandle.obtainMessage();
			msg.obj = task;
			mFaileHandle.sendMessage(msg);
		}
	}

	public static msg.db.Message getMessage(long id) {
		return all_messages.get(id);
	}

	/**
	 * Returns myself for the own id, the cached Person when one is present, and otherwise a new
	 * Person carrying only the id, which is not added to all_persons.
	 */
	public static Person getPerson(long id) {
		Person p = null;
		if (id == myself.id) {
			p = myself;
		} else {
			p = all_persons.get(id);
			if (p == null) {
				p = new Person();
				p.id = id;
			}
		}
		return p;
	}

	/**
	 * Shrinks both caches to entries still referenced by the main list and by each TalkingListData
	 * the factory enumerates. Main items contribute their message, its sender and the session
	 * owner. Talking-list items are message ids and contribute the message and its sender.
	 */
	public static void cleanupMemoery() {
		final ArrayList<Long> person_ids = new ArrayList<Long>();
		final ArrayList<Long> message_ids = new ArrayList<Long>();

		MainListData mainList = (MainListData) Common.GetSingletonsInstance().mDataFactory
				.FindData(MainListData.class, null);
		if (mainList != null) {
			for (Object item : mainList.mList) {
				Main temp = (Main) item;
				msg.db.Message m = all_messages.get(temp.id);
				if (m != null) {
					long person_id = m.person_id;
					if (person_ids.indexOf(person_id) == -1) {
						person_ids.add(person_id);
					}

					person_id = temp.owner_id;
					if (person_ids.indexOf(person_id) == -1) {
						person_ids.add(person_id);
					}
					if (message_ids.indexOf(m.id) == -1) {
						message_ids.add(m.id);
					}
				}
			}
		}

		DataFactory mDataFactory = Common.GetSingletonsInstance().mDataFactory;
		DataFactory.EnumrateCallback callback = new DataFactory.EnumrateCallback() {
			@Override
			public boolean enumrate(Data data) {
				TalkingListData talking = (TalkingListData) data;
				for (Object item : talking.mList) {
					long messageId = (Long) item;
					msg.db.Message msg = getMessage(messageId);
					// Returning false ends this callback at the first id missing from
					// all_messages, so later items of that list add nothing.
					if (msg == null)
						return false;
					long person_id = msg.person_id;
					if (person_ids.indexOf(person_id) == -1) {
						person_ids.add(person_id);
					}

					if (message_ids.indexOf(messageId) == -1) {
						message_ids.add(messageId);
					}
				}
				return true;
			}
		};
		mDataFactory.EnumrateData(TalkingListData.class, null, callback);

		// An id missing from the old cache is still put as a key with a null value, so later get
		// calls return null either way.
		HashMap<Long, Person> persons = new HashMap<Long, Person>();
		HashMap<Long, msg.db.Message> messages = new HashMap<Long, msg.db.Message>();
		for (Long person_id : person_ids) {
			persons.put(person_id, all_persons.get(person_id));
		}
		for (Long message_id : message_ids) {
			messages.put(message_id, all_messages.get(message_id));
		}
		// The old maps are cleared before the fields are swapped, so code still holding the old
		// map references sees them empty.
		all_persons.clear();
		all_messages.clear();
		all_persons = persons;
		all_messages = messages;
	}

}
