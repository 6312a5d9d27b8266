/*
 * Starts a new conversation by sending its first message. DoingDB takes two consecutive
 * provisional ids from the Fake counter, one for the message and one for a new session, and stores
 * only the message row. DBDone caches the message and puts it at the head of the loaded session
 * list and talking list. getSessionID and getMessageID report those ids once DoingDB has run.
 */
package msg.task;

import java.util.ArrayList;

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

public class DBSendMessageTask extends DBTask {
    public ArrayList<Long> person_ids;
    public Object primitive_content;
    public int type;
    /**
     * Server time in seconds, fixed when the task is constructed.
     */
    private long time = Calibrator.currentServerMsTime()/1000L;
    private long person_id = Common.GetSingletonsInstance().getAccount().getPersonID();
    private long session_id;
    private long message_id;
    private Object content;

    public DBSendMessageTask() {
        ;
    }

    @Override
    public void DoingDB() {
        // primitive_content must be a String, and it is parsed as hypertext whatever type is set.
        content = HyperTextUtils.parse((String) primitive_content);
        message_id = GenerateFakeID();
        // Taken right after the message id, so a counter holding -3 gives message -3 and session
        // -4.
        session_id = GenerateFakeID();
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
                DBServer.all_messages.put(msg.id, msg);

                {
                    MainListData mainList = (MainListData)Common.GetSingletonsInstance().mDataFactory.FindData(MainListData.class, null);
                    if (mainList != null) {
                        boolean have = false;
                        // As in the reply task, entries are Main objects; the database's new main
                        // row has the sender as its owner.
                        Main main = new Main();
                        main.id = msg.id;
                        main.owner_id = person_id;
                        // The session id is freshly generated, so usually no entry matches and the
                        // new one goes to the head. The scan still needs every entry's message to
                        // be cached.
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
                        talking.InsertRowToHead(msg.id);
                        talking.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
                    }
                }
            }
        }
    }

    /**
     * Meaningful only after DoingDB; before that it is 0.
     */
    public long getSessionID() {
        return session_id;
    }

    public long getMessageID() {
        return message_id;
    }
}
