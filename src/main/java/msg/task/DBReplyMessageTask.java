/*
 * Records a reply the local user sends in a conversation. DoingDB writes it to the database under
 * a provisional negative id and makes sure the session has a main row. DBDone then mirrors the
 * same message into the in-memory message cache and into the loaded session and talking lists, and
 * fires their change callbacks. DBDone reads message_id, content and owner_id as DoingDB left
 * them, so DoingDB must run first.
 */
package msg.task;

import android.content.ContentValues;
import android.database.Cursor;

import me.data.Common;
import me.data.Data;
import me.data.DataTransit;
import me.data.ListData;

import msg.DBServer;
import msg.data.MainListData;
import msg.data.TalkingListData;
import msg.db.Main;
import msg.db.Message;

import util.misc.Calibrator;
import util.misc.JsonUtils;
import util.parser.HyperTextUtils;

public class DBReplyMessageTask extends DBTask {
    public long session_id;
    public long owner_id;
    public String primitive_content;
    public int type;
    /**
     * Captured in seconds when the task object is built, not when DoingDB runs; the database row
     * and the cached message both use this value.
     */
    private long time = Calibrator.currentServerMsTime()/1000L;
    private long person_id = Common.GetSingletonsInstance().getAccount().getPersonID();
    private long message_id;
    private Object content;
    private Message timeMessage = null;//有一条可能需要插入的时间信息

    public DBReplyMessageTask() {
        ;
    }

    @Override
    public void DoingDB() {
        // Comes from the Fake counter: if that table holds -3, this is -3. getMessageID returns it
        // once this step has run.
        message_id = GenerateFakeID();

        // Text is parsed as hypertext. An image becomes a JSON object holding the local path under
        // "local". A location is parsed as JSON, and voice starts as an empty JSON object. Any
        // other type leaves content null.
        if (type == Message.TYPE_TEXT) {
            content = HyperTextUtils.parse(primitive_content);
        } else if (type == Message.TYPE_IMAGE) {
            content = JsonUtils.New(false);
            JsonUtils.setString(content, "local", primitive_content);
        } else if (type == Message.TYPE_GPS) {
            content = JsonUtils.Parse(primitive_content);
        } else if (type == Message.TYPE_VOICE) {
            content = JsonUtils.New(false);
        }

        if (type != Message.TYPE_NOTIFICATION) {
            {
                // Each session has one main row. If none exists, this reply starts it. Otherwise
                // the existing row is left unchanged and only its owner is read, so DBDone puts
                // the stored owner, not the caller's owner_id, into the session list.
                Cursor c = DBServer.db.query("main", null, "session_id=" + session_id, null, null, null, null);
                if (c.getCount() == 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("id", message_id);
                    cv.put("type", type);
                    cv.put("person_id", person_id);
                    cv.put("session_id", session_id);
                    // Stores an empty string when none of the branches above built content.
                    cv.put("content", content==null?"":JsonUtils.Encode(content));
                    cv.put("time", time);
                    cv.put("status", Message.STATUS_NORMAL);
                    cv.put("owner", owner_id);
                    DBServer.db.insert("main", null, cv);
                } else {
                    c.moveToFirst();
                    owner_id = c.getLong(c.getColumnIndex("owner"));
                }
                c.close();
            }
        }

        DBServer.insertOrUpdateMessage(message_id, session_id, type, person_id, JsonUtils.Encode(content), time, Message.STATUS_NORMAL);
    }

    @Override
    public void DBDone(boolean succ) {
        if (succ) {
            {
                Message msg = new Message();
                msg.content = content;
                msg.id = message_id;
                msg.type = type;
                msg.person_id = person_id;
                msg.session_id = session_id;
                msg.time = time;
                msg.status = Message.STATUS_NORMAL;

                // -999 means there is no previous message, because the session's talking list is
                // not loaded or is empty. Otherwise the list head, the newest id before this
                // reply, becomes mLastID.
                long lastID = -999;
                {
                    DataTransit uid = new DataTransit();
                    uid.m_lArg0 = session_id;
                    TalkingListData data = (TalkingListData)Common.GetSingletonsInstance().mDataFactory.FindData(TalkingListData.class, uid);
                    if (data != null && data.mList.length > 0) {
                        lastID = (Long)data.mList[0];
                    }
                }
                msg.mLastID = lastID;
                DBServer.all_messages.put(msg.id, msg);

                {
                    MainListData mainList = (MainListData)Common.GetSingletonsInstance().mDataFactory.FindData(MainListData.class, null);
                    if (mainList != null) {
                        boolean have = false;
                        Main main = new Main();
                        main.id = msg.id;
                        main.owner_id = owner_id;
                        // Replaces this session's entry in place and keeps its position. With
                        // entries for sessions 5 and 7, a reply in session 7 overwrites index 1;
                        // only a session with no entry is added at the head. The lookup needs
                        // every entry's message to be in the cache already.
                        for (int i = 0; i < mainList.mList.length; i++) {
                            Main temp = (Main)mainList.mList[i];
                            Message m = DBServer.all_messages.get(temp.id);
                            if (DBServer.getMessage(m.id).session_id == session_id) {
                                mainList.mList[i] = main;
                                have = true;
                                break;
                            }
                        }

                        if (!have) {
                            mainList.InsertRowToHead(main);
                        }
                        mainList.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
                    }
                }

                {
                    DataTransit transit = new DataTransit();
                    transit.m_lArg0 = session_id;
                    TalkingListData talking = (TalkingListData)Common.GetSingletonsInstance().mDataFactory.FindData(TalkingListData.class, transit);
                    if (talking != null) {
                        // Inserting the time entry first leaves it just below the reply, because
                        // the reply is then pushed onto the head above it.
                        if (timeMessage != null) {
                            talking.InsertRowToHead(timeMessage.id);//需要插入一条时间信息
                        }

                        talking.InsertRowToHead(msg.id);

                        talking.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
                    }
                }
            }
        }
    }

    public long getMessageID() {
        return message_id;
    }
}
