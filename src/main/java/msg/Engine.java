/*
 * Drives the messaging back end through static state. A reference count, raised by enter() and
 * lowered by leave(), keeps a local database server and a repeating server poll alive. Polled news
 * is written to the database before the handled feedback ids are reported back. Sending a new
 * message, a reply or a retry each builds a TaskQueue of numbered steps: store the message locally
 * (not for a retry), create a server session when the local one has a negative id, upload any
 * attachment, call the send API, then record the server's message id. Ids of messages in flight
 * are kept in a shared list that IsConnection reads, and when a send queue ends, callback tells
 * each TalkingListData holding that id to refresh; read receipts are gathered for one second and
 * sent as one request.
 */
package msg;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.data.DataFactory;
import me.data.ListData;

import msg.data.TalkingListData;
import msg.task.DBAttachmentTask;
import msg.task.DBChangingMessageIDTask;
import msg.task.DBChangingSessionTask;
import msg.task.DBDeleteMessageTask;
import msg.task.DBDeleteSessionTask;
import msg.task.DBGetFakeSessionPersonTask;
import msg.task.DBReadTask;
import msg.task.DBReceivingTask;
import msg.task.DBReplyMessageTask;
import msg.task.DBSendMessageTask;

import util.misc.AsyncTaskTransit;
import util.misc.AttachmentUploadTask;
import util.misc.AudioUploadTask;
import util.misc.BitmapUtils;
import util.misc.ImageDownloadManager;
import util.misc.ImageUploadTask;
import util.misc.JsonUtils;
import util.misc.LBSFindTask;
import util.misc.utils;
import util.network.APIManager;
import util.network.APITask;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;
import util.parser.HyperTextUtils;
import util.task.TaskItem;
import util.task.TaskItemListener;
import util.task.TaskQueue;
import util.task.TaskQueueListener;

public class Engine
{
    /**
     * Set while polled news is being written by a task queue; polling() does nothing while it is
     * true, so a new poll never overlaps that database work.
     */
    private static boolean taskingDB = false;
    /**
     * True only between a successful DBServer.createServer() in enter() and the final leave();
     * polling() does nothing while it is false.
     */
    private static boolean engine_started = false;
    /**
     * Number of enter() calls not yet matched by leave(); the server starts on the step from 0 to
     * 1 and stops when the count falls back to 0.
     */
    private static int count = 0;

    /**
     * Maps a local session id to the id to use in its place; written by makeFakeSessionID and read
     * by getSessionID.
     */
    private static HashMap<Long, Long> fakes = new HashMap<Long, Long>();
    /**
     * Message ids waiting to be marked read. An empty list means no send is scheduled, so
     * readMessage uses its size to decide whether to start a new one-second batch, and clearing it
     * after the request opens the next batch.
     */
    private static ArrayList<Long> need_read = new ArrayList<Long>();
    /**
     * Ids of messages whose send queue is running; added once the local message id is known,
     * removed when the queue ends, and read by IsConnection.
     */
    private static ArrayList<Long> sending = new ArrayList<Long>();

    // helpers
    public static boolean enter()
    {
        // Only the first caller starts the server and the poll; polling() runs after
        // engine_started is set because its guard needs that flag. If createServer fails, count
        // stays 0 and false is returned, so the next enter() tries again from the start. Example:
        // two successful calls give count 2, while a failed first call leaves count 0.
        if (count == 0)
        {
            // start
            engine_started = DBServer.createServer();

            polling();
        }

        if (engine_started)
        {
            count++;

            return true;
        }

        return false;
    }

    /**
     * Undoes one enter(). When the count reaches 0 the server is quit and the in-flight poll
     * request is cancelled. A leave() without a matching enter() drives the count to -1, which
     * skips the shutdown and is then clamped back to 0.
     */
    public static void leave()
    {
        count--;

        if (count == 0)
        {
            DBServer.quit();
            engine_started = false;
            // destory

            APIManager.CancelSpecific(pollingID);
            // Clearing the id lets a later enter() start polling again; a stale id would keep the
            // guard in polling() closed if the cancelled request never reports back.
            pollingID = 0;
        }

        if (count < 0)
        {
            count = 0;
        }
    }

    // polling the feedback and the news
    private static int pollingID = 0;

    /**
     * Issues at most one poll request at a time. The returned request id is kept in pollingID, and
     * the guard refuses a new request while that id is nonzero, while polled news is being stored,
     * or before enter() has started the engine. Each finished poll either starts the next one at
     * once, schedules one through retry(), or hands the news to a queue whose end restarts
     * polling. The loop therefore runs until leave() clears engine_started.
     */
    public static void polling()
    {
        if (pollingID == 0 && !taskingDB && engine_started)
        {
            pollingID = Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(
                    "/message/polling.json&auth_token=",
                    new HttpManagerListener()
                    {
                        @Override
                        public void httpUploadProgress(int pos, int size, AsyncTaskTransit arg)
                        {
                        }

                        @Override
                        public void httpFinished(HttpManager mgr, HttpResult res, AsyncTaskTransit arg, int id)
                        {
                            // reset
                            pollingID = 0;

                            // A missing code reads as -100, which, like any value other than 1,
                            // falls through to retry().
                            int code = JsonUtils.getInteger(res.mJson, "code", -100);

                            if (code == 1)
                            {
                                // The news items sit under result.list; an empty or absent list
                                // just polls again at once.
                                Object news_list = JsonUtils.getObject(JsonUtils.getObject(res.mJson, "result"), "list");

                                if (JsonUtils.length(news_list) > 0)
                                {
                                    // receiving news in database
                                    TaskQueue queue = new TaskQueue();
                                    DBReceivingTask task1 = new DBReceivingTask();
                                    final APITask task2 = new APITask(
                                            Common.GetSingletonsInstance().mMultiTaskManager, null);

                                    // Step 2 is registered with step 1 as its prerequisite, so the
                                    // feedback call is built only after the news is stored and
                                    // task1.feedbacks is filled.
                                    queue.AddTask(1, task1);
                                    queue.AddTask(2, task2, 1);

                                    task2.mListener = new TaskItemListener()
                                    {
                                        @Override
                                        public void TaskWillStart(TaskItem command)
                                        {
                                            // Builds the feedback_id value from the ids the
                                            // receiving step collected, each URL-encoded and
                                            // followed by an encoded comma.
                                            StringBuffer buffer = new StringBuffer();

                                            for (String s : task1.feedbacks)
                                            {
                                                buffer.append(utils.URLEncode(s));
                                                buffer.append("%2c");
                                            }

                                            if (task1.feedbacks.size() > 0)
                                            {
                                                // Drops the trailing "%2c" (3 characters); example:
                                                // ids a and b give "a%2cb%2c", trimmed to "a%2cb".
                                                // With no ids nothing is trimmed and the parameter
                                                // stays empty.
                                                buffer.delete(buffer.length() - 3, buffer.length());
                                            }

                                            task2.mUrl = "/message/feedback.json?&auth_token=&feedback_id=" + buffer.toString();
                                        }

                                        @Override
                                        public void TaskDidFinished(TaskItem command)
                                        {
                                        }
                                    };

                                    // Must be set before queue.start, because the receiving step
                                    // reads the news when it runs.
                                    task1.news = news_list;

                                    queue.mListener = new TaskQueueListener()
                                    {
                                        @Override
                                        public void taskQueueFinished(TaskQueue task, Object sender)
                                        {
                                            // Cleared before polling() is called again so its
                                            // guard lets the next request through.
                                            taskingDB = false;

                                            // An error value of 1 counts as success here, so the
                                            // next poll starts at once; any other value waits ten
                                            // seconds through retry().
                                            if (task.GetError() == 1)
                                            {
                                                // we will polling the next time
                                                polling();
                                            }
                                            else
                                            {
                                                // other error
                                                retry();
                                            }
                                        }
                                    };

                                    // taskingDB is set right after the start so that no poll is
                                    // issued while the queue works on the database.
                                    queue.start(null);

                                    // avoid polling
                                    taskingDB = true;
                                }
                                else
                                {
                                    // continue polling
                                    polling();
                                }
                            }
                            else
                            {
                                // retry
                                retry();
                            }
                        }

                        @Override
                        public void httpDownloadProgress(int pos, int size, AsyncTaskTransit arg)
                        {
                        }
                    }, null, 0);
        }
    }

    /**
     * Schedules one polling() call 10000 ms later. The anonymous Handler posts a message to itself
     * from its initializer, and new Handler() binds to the calling thread's Looper, so the later
     * poll runs on that thread. polling() still applies its own guard, so a retry that fires after
     * leave() or during a running poll does nothing.
     */
    public static void retry()
    {
        new Handler()
        {
            {
                this.sendMessageDelayed(this.obtainMessage(), 10000);
            }

            @Override
            public void handleMessage(Message msg)
            {
                // retry
                polling();
            }
        };
    }

    // intarface
    public static long getSessionID(long local_session_id)
    {
        // Returns the id stored for a local session, or the given id unchanged when none was
        // recorded; example: after makeFakeSessionID(-3, 120), getSessionID(-3) is 120 and
        // getSessionID(-4) is -4.
        Long mapped = fakes.get(local_session_id);

        return mapped == null ? local_session_id : mapped.longValue();
    }

    /**
     * Records or overwrites the id that getSessionID returns for local_session_id.
     */
    public static void makeFakeSessionID(long local_session_id, long new_session_id)
    {
        fakes.put(local_session_id, new_session_id);
    }

    // new topic
    public static void newMessage(final ArrayList<Long> person_ids, final int type, final Object content)
    {
        // new a task queue
        TaskQueue queue = new TaskQueue();

        // db API
        final DBSendMessageTask task1 = new DBSendMessageTask();

        // create a new session
        final APITask task2 = new APITask(Common.GetSingletonsInstance().mMessageTaskManager, null);

        // insert the session to db
        final DBChangingSessionTask task3 = new DBChangingSessionTask();

        // call the API
        final APITask task4 = new APITask(Common.GetSingletonsInstance().mMessageTaskManager, null);

        // update the db
        final DBChangingMessageIDTask task5 = new DBChangingMessageIDTask();

        // the account id
        final long me_id = Common.GetSingletonsInstance().getAccount().getPersonID();

        // Starts a conversation with the given people. Step 1 stores the message, step 2 asks the
        // server for a session, step 3 gets the local and server session ids, step 4 sends the
        // text, and step 5 gets the local and server message ids and the creation time. Each step
        // is registered with the previous id as its prerequisite, so they run strictly in order
        // and each reads values that earlier steps filled in.
        queue.AddTask(1, task1);
        queue.AddTask(2, task2, 1);
        queue.AddTask(3, task3, 2);
        queue.AddTask(4, task4, 3);
        queue.AddTask(5, task5, 4);

        // One listener serves all five steps and tells them apart by identity: TaskWillStart fills
        // a step's inputs just before it runs, and TaskDidFinished copies its results into the
        // later steps that need them.
        TaskItemListener listener = new TaskItemListener()
        {
            @Override
            public void TaskWillStart(TaskItem command)
            {
                // task1 receives the caller's arguments directly; the send step later casts the
                // same content to String, so content that is not a String throws
                // ClassCastException when step 4 starts.
                if (task1 == command)
                {
                    task1.person_ids = person_ids;
                    task1.type = type;
                    task1.primitive_content = content;
                }
                else if (task2 == command)
                {
                    // Joins the people with encoded commas and appends the account's own id;
                    // example: people 12 and 34 with account 5 give user_id_list=12%2c34%2c5. No
                    // trailing separator is left because the own id always comes last.
                    StringBuffer buffer = new StringBuffer();

                    for (Long l : person_ids)
                    {
                        buffer.append(l);
                        buffer.append("%2c");
                    }

                    // add me
                    buffer.append(me_id);

                    // the URL
                    task2.mUrl = "/message/start_session.json?&auth_token=&user_id_list=" + buffer.toString();
                }
                else if (task3 == command)
                {
                    // successful!
                }
                else if (task4 == command)
                {
                    // the content is plain text
                    String text = (String) content;

                    // the API
                    task4.mUrl = "/message/send.json?&auth_token=&session_id=" + task3.new_session_id
                            + "&type=1&content=" + utils.URLEncode(text);
                }
                else if (task5 == command)
                {
                    // successful!
                }
            }

            @Override
            public void TaskDidFinished(TaskItem command)
            {
                // Results are copied only for steps whose last error is 1; after a failed step the
                // later steps' fields keep their defaults.
                if (command.getLastError() == 1)
                {
                    if (task1 == command)
                    {
                        // The local ids from step 1 feed steps 3 and 5, and the local message id
                        // joins sending so IsConnection reports it until the queue ends.
                        task3.session_id = task1.getSessionID();

                        task5.messae_id = task1.getMessageID();

                        // add to the sending list
                        sending.add(task5.messae_id);
                    }
                    else if (task2 == command)
                    {
                        // A missing sessionId yields 0, which is then used as the session in the
                        // send URL.
                        Object result = JsonUtils.getObject(task2.mJson, "result");

                        // the new session ID
                        task3.new_session_id = JsonUtils.getLong(result, "sessionId", 0);
                    }
                    else if (task3 == command)
                    {
                        // successful!
                    }
                    else if (task4 == command)
                    {
                        // get the message id
                        Object result = JsonUtils.getObject(task4.mJson, "result");

                        // the message id
                        task5.new_message_id = JsonUtils.getLong(result, "message_id", 0);
                        // A missing message_id or created_at also reads as 0 before being handed
                        // to the update step.
                        task5.time = JsonUtils.getLong(result, "created_at", 0);
                    }
                    else if (task5 == command)
                    {
                        // successful!
                    }
                }
            }
        };

        task1.mListener = listener;
        task2.mListener = listener;
        task3.mListener = listener;
        task4.mListener = listener;
        task5.mListener = listener;

        // When the queue ends, the message leaves the sending list and each TalkingListData
        // holding its id is refreshed; the id is the one set after step 1 succeeded.
        queue.mListener = new TaskQueueListener()
        {
            @Override
            public void taskQueueFinished(TaskQueue task, Object sender)
            {
                // remove
                sending.remove(task5.messae_id);

                // notify
                callback(task5.messae_id);
            }
        };

        queue.start(null);
    }

    // reply
    public static void replyMessage(long session_id, long owner_id, int type, String content)
    {
        // new a task queue
        TaskQueue queue = new TaskQueue();
        // Sends a reply; a session id below 0 adds steps to look up the session's people and
        // create it on the server. identity holds the next free step id, so the send and update
        // ids shift with the session steps. Example: for an existing session, store is 1, send 2,
        // update 3; for a negative session id, lookup is 1, store 2, creation 3, session update 4,
        // send 5, update 6.
        int identity = 1;

        // search the fake session
        final DBReplyMessageTask task1 = new DBReplyMessageTask();
        final DBGetFakeSessionPersonTask task2 = new DBGetFakeSessionPersonTask();

        // create a new session
        final APITask task3 = new APITask(Common.GetSingletonsInstance().mMessageTaskManager, null);

        // insert the session to db
        final DBChangingSessionTask task4 = new DBChangingSessionTask();

        // call the API
        final APITask task5 = new APITask(Common.GetSingletonsInstance().mMessageTaskManager, null);

        // update the db
        final DBChangingMessageIDTask task6 = new DBChangingMessageIDTask();

        // the account id
        final long me_id = Common.GetSingletonsInstance().getAccount().getPersonID();

        // The store step later copies task2.session_id, so presetting it here gives that step the
        // caller's id even when the lookup step is not queued.
        task2.session_id = session_id;

        // Preset to the caller's id so the send URL uses it unchanged for an existing session; for
        // a negative id the creation step overwrites it with the server's sessionId.
        task4.new_session_id = session_id;

        task1.owner_id = owner_id;

        // make up the list
        if (session_id < 0)
        {
            // For a negative id the lookup runs first as step 1 and the store step waits on it as
            // step 2; otherwise the store step alone is step 1.
            queue.AddTask(identity++, task2);
            queue.AddTask(identity++, task1, 1);
        }
        else
        {
            queue.AddTask(identity++, task1);
        }

        boolean haveattach = false;
        // Shared by the upload step and the attachment step: the upload result goes into
        // attach.json and the local message id into attach.message_id.
        final DBAttachmentTask attach = new DBAttachmentTask();

        TaskItemListener listener = new TaskItemListener()
        {
            @Override
            public void TaskWillStart(TaskItem command)
            {
                if (command == task1)
                {
                    // The store step takes its session from task2 (the caller's id unless the
                    // lookup step changed it), plus the caller's type and content.
                    task1.session_id = task2.session_id;
                    task1.type = type;
                    task1.primitive_content = content;
                }
                else if (command == task2)
                {
                    // successful!
                }
                else if (command == task3)
                {
                    // new session
                    if (task2.session_id < 0)
                    {
                        StringBuffer buffer = new StringBuffer();

                        for (Long l : task2.person_ids)
                        {
                            buffer.append(l);
                            buffer.append("%2c");
                        }

                        // add me
                        buffer.append(me_id);

                        // the URL
                        task3.mUrl = "/message/start_session.json?&auth_token=&user_id_list=" + buffer.toString();
                    }
                    // existed session
                    else
                    {
                        task3.mUrl = "http://fake";
                    }
                }
                else if (command == task4)
                {
                    // The session update step gets the local session id the message was stored
                    // under, while new_session_id holds the server's id.
                    task4.session_id = task1.session_id;
                }
                else if (command == task5)
                {
                    // Built only when the send step starts, so it reads primitive_content after
                    // any upload has replaced it with the encoded attachment data, and
                    // new_session_id after session creation.
                    task5.mUrl = "/message/send.json?&auth_token=&session_id=" + task4.new_session_id + "&type=" + type
                            + "&content=" + utils.URLEncode(task1.primitive_content);
                }
                else if (command == task6)
                {
                    // successful!
                }
            }

            @Override
            public void TaskDidFinished(TaskItem command)
            {
                if (command.getLastError() == 1)
                {
                    if (command == task1)
                    {
                        // The stored message's local id feeds the update step, the attachment step
                        // and the sending list.
                        task6.messae_id = task1.getMessageID();

                        attach.message_id = task1.getMessageID();

                        // add to the sending list
                        sending.add(task6.messae_id);
                    }
                    else if (command == task2)
                    {
                        // successful!
                    }
                    else if (command == task3)
                    {
                        Object result = JsonUtils.getObject(task3.mJson, "result");

                        // the new session ID
                        task4.new_session_id = JsonUtils.getLong(result, "sessionId", 0);
                    }
                    else if (command == task4)
                    {
                        // successful!
                    }
                    else if (command == task5)
                    {
                        // get the message id
                        Object result = JsonUtils.getObject(task5.mJson, "result");

                        // the message id
                        task6.new_message_id = JsonUtils.getLong(result, "message_id", 0);
                        task6.time = JsonUtils.getLong(result, "created_at", 0);
                    }
                    else if (command == task6)
                    {
                        // successful!
                    }

                    // Every upload, location or audio step is tagged 999, and its result replaces
                    // the content to be sent; the cast requires each tag-999 task to be an
                    // AttachmentUploadTask. The send step waits on 999, so this swap happens
                    // before its URL is built.
                    if (command.getTaskTag() == 999)
                    {
                        attach.json = ((AttachmentUploadTask) command).getData();
                        task1.primitive_content = JsonUtils.Encode(attach.json);
                    }
                }
            }
        };

        attach.mListener = listener;
        task1.mListener = listener;
        task2.mListener = listener;
        task3.mListener = listener;
        task4.mListener = listener;
        task5.mListener = listener;
        task6.mListener = listener;

        // append the upload task
        if (type == 3)
        {
            // For an image, content is a file path: the file is decoded with the screen width and
            // height, uploaded, and the bitmap cached under that path in memory.
            haveattach = true;

            // image upload task
            ImageUploadTask task = new ImageUploadTask();

            int width = MyApplication.getScreenWidthPixels();
            int height = MyApplication.getScreenHeightPixels();

            Bitmap bmp = BitmapUtils.decodeFile(content, width, height, true);

            task.bitmap = bmp;
            task.mUploadType = 3;

            // identity - 1 is the store step's id (1 or 2), so the upload starts only once the
            // message is stored locally.
            queue.AddTask(999, task, identity - 1);

            task.mListener = listener;

            ImageDownloadManager.CacheImageInMemory(content, bmp);
        }
        else if (type == 4)
        {
            haveattach = true;

            // For a location, content is JSON holding lat and lng; missing values read as 0.
            Object obj = JsonUtils.Parse(content);

            LBSFindTask task = new LBSFindTask();

            task.lat = JsonUtils.getDouble(obj, "lat", 0);
            task.lng = JsonUtils.getDouble(obj, "lng", 0);

            queue.AddTask(999, task, identity - 1);

            task.mListener = listener;
        }
        else if (type == 7)
        {
            // the task
            haveattach = true;

            AudioUploadTask task = new AudioUploadTask();

            // For audio, content is the file path handed to the upload step.
            task.setAudioPath(content);
            queue.AddTask(999, task, identity - 1);

            task.mListener = listener;
        }

        if (haveattach)
        {
            // The attachment step (id 1000) runs after the upload step has put its result into
            // attach.
            queue.AddTask(1000, attach, 999);
        }

        // append the new APIs
        if (session_id < 0)
        {
            // Session creation follows the store step, and the session update follows creation.
            queue.AddTask(identity, task3, identity - 1);
            identity++;

            queue.AddTask(identity, task4, identity - 1);
            identity++;
        }

        if (haveattach)
        {
            // With an attachment the send step waits on both the previous step and the 999 upload
            // step.
            queue.AddTask(identity, task5, identity - 1, 999);
        }
        else
        {
            queue.AddTask(identity, task5, identity - 1);
        }
        identity++;

        // The message id update always comes last, after the send step.
        queue.AddTask(identity, task6, identity - 1);

        queue.mListener = new TaskQueueListener()
        {
            @Override
            public void taskQueueFinished(TaskQueue task, Object sender)
            {
                // remove
                sending.remove(task6.messae_id);

                // notify
                callback(task6.messae_id);
            }
        };

        queue.start(null);
    }

    /**
     * Sends an already stored message again. The message is read with DBServer.getMessage, so
     * message_id must exist there. The chain matches replyMessage without the store step, and the
     * content sent comes from the stored message.
     */
    public static void retryMessage(final long message_id)
    {
        final msg.db.Message msg = DBServer.getMessage(message_id);
        final long session_id = msg.session_id;

        // remove and insert, the reason is to make it the last one
        sending.remove(message_id);
        sending.add(message_id);

        // new a task queue
        TaskQueue queue = new TaskQueue();
        int identity = 1;

        // search the fake session
        final DBGetFakeSessionPersonTask task2 = new DBGetFakeSessionPersonTask();

        // create a new session
        final APITask task3 = new APITask(Common.GetSingletonsInstance().mMessageTaskManager, null);

        // insert the session to db
        final DBChangingSessionTask task4 = new DBChangingSessionTask();

        // call the API
        final APITask task5 = new APITask(Common.GetSingletonsInstance().mMessageTaskManager, null);

        // update the db
        final DBChangingMessageIDTask task6 = new DBChangingMessageIDTask();

        // the account id
        final long me_id = Common.GetSingletonsInstance().getAccount().getPersonID();

        // make up the list
        task2.session_id = msg.session_id;

        boolean haveattach = false;
        final DBAttachmentTask attach = new DBAttachmentTask();

        // Preset so that for an existing session the send URL uses the stored session id; session
        // creation overwrites it.
        task4.new_session_id = session_id;

        TaskItemListener listener = new TaskItemListener()
        {
            @Override
            public void TaskWillStart(TaskItem command)
            {
                if (command == task2)
                {
                    // successful
                }
                else if (command == task3)
                {
                    // new session
                    if (task2.session_id < 0)
                    {
                        StringBuffer buffer = new StringBuffer();

                        for (Long l : task2.person_ids)
                        {
                            buffer.append(l);
                            buffer.append("%2c");
                        }

                        // add me
                        buffer.append(me_id);

                        // the URL
                        task3.mUrl = "/message/start_session.json?&auth_token=&user_id_list=" + buffer.toString();
                    }

                    // existed session
                    else
                    {
                        task3.mUrl = "http://fake";
                    }
                }
                else if (command == task4)
                {
                    // The update step gets the stored local session id.
                    task4.session_id = session_id;
                }
                else if (command == task5)
                {
                    String text = null;

                    // plain text
                    if (msg.type == 1)
                    {
                        // Text messages are sent as plain text taken from the stored content;
                        // every other type sends the content encoded as JSON, which after an
                        // upload is the new attachment data.
                        text = HyperTextUtils.getText(msg.content);
                    }
                    else
                    {
                        text = JsonUtils.Encode(msg.content);
                    }

                    // the API
                    task5.mUrl = "/message/send.json?&auth_token=&session_id=" + task4.new_session_id + "&type=" + msg.type
                            + "&content=" + utils.URLEncode(text);
                }
                else if (command == task6)
                {
                    // successful
                }
            }

            @Override
            public void TaskDidFinished(TaskItem command)
            {
                if (command.getLastError() == 1)
                {
                    if (command == task2)
                    {
                        // successful!
                    }
                    else if (command == task3)
                    {
                        Object result = JsonUtils.getObject(task3.mJson, "result");

                        // the new session ID
                        task4.new_session_id = JsonUtils.getLong(result, "sessionId", 0);
                    }
                    else if (command == task4)
                    {
                    }
                    else if (command == task5)
                    {
                        // get the message id
                        Object result = JsonUtils.getObject(task5.mJson, "result");

                        // the message id
                        task6.new_message_id = JsonUtils.getLong(result, "message_id", 0);
                        task6.time = JsonUtils.getLong(result, "created_at", 0);
                    }
                    else if (command == task6)
                    {
                    }

                    if (command.getTaskTag() == 999)
                    {
                        attach.json = ((AttachmentUploadTask) command).getData();
                        // Replacing msg.content is what makes the send step encode the uploaded
                        // data, since its URL is built from msg.content.
                        msg.content = attach.json;
                    }
                }
            }
        };

        attach.mListener = listener;
        task2.mListener = listener;
        task3.mListener = listener;
        task4.mListener = listener;
        task5.mListener = listener;
        task6.mListener = listener;

        // append the APIs
        if (msg.session_id < 0)
        {
            queue.AddTask(identity, task2);
            // Ids 1 to 4 are fixed here: the fake-session lookup is 1, and identity jumps to 3
            // because the session creation step is added with id 3 and depends on id 1. After
            // these steps identity is 5, so the send step depends on 4.
            identity += 2;

            queue.AddTask(identity, task3, 1);
            identity++;

            queue.AddTask(identity, task4, 3);
            identity++;
        }

        // append the upload task
        if (msg.type == 3)
        {
            // An image is uploaded again only when its content has a "local" path; without one no
            // upload step is added and the content is sent as stored.
            String cache = JsonUtils.getString(msg.content, "local", null);

            if (cache != null)
            {
                haveattach = true;

                // image upload task
                ImageUploadTask task = new ImageUploadTask();

                int width = MyApplication.getScreenWidthPixels();
                int height = MyApplication.getScreenHeightPixels();

                Bitmap bmp = BitmapUtils.decodeFile(cache, width, height, true);

                task.bitmap = bmp;
                task.mUploadType = 3;

                // The upload step has no prerequisite here because the message already exists in
                // the database, so it may run alongside the session steps.
                queue.AddTask(999, task);

                task.mListener = listener;

                ImageDownloadManager.CacheImageInMemory(cache, bmp);
            }
        }
        else if (msg.type == 4)
        {
            // A location is looked up again only if the content has no "address" yet.
            // Otherwise it is sent as stored.
            if (JsonUtils.getString(msg.content, "address", null) == null)
            {
                haveattach = true;

                // lbs!
                LBSFindTask task = new LBSFindTask();

                task.lat = JsonUtils.getDouble(msg.content, "lat", 0);
                task.lng = JsonUtils.getDouble(msg.content, "lng", 0);

                queue.AddTask(999, task);

                task.mListener = listener;
            }
        }

        if (haveattach)
        {
            queue.AddTask(1000, attach, 999);
        }

        // now, we can call the API
        if (identity == 1)
        {
            // no session tasks before
            if (haveattach)
            {
                // identity is still 1 only when no session steps were added, so the send step
                // becomes step 1 and waits only on the upload, if there is one.
                queue.AddTask(identity, task5, 999);
            }
            else
            {
                queue.AddTask(identity, task5);
            }
        }
        else
        {
            if (haveattach)
            {
                // With an attachment the send step also waits on the 999 upload step.
                queue.AddTask(identity, task5, identity - 1, 999);
            }
            else
            {
                queue.AddTask(identity, task5, identity - 1);
            }
        }
        identity++;

        queue.AddTask(identity, task6, identity - 1);

        // The update step and the callback use the caller's message id, since no new local message
        // is stored.
        task6.messae_id = message_id;

        queue.mListener = new TaskQueueListener()
        {
            @Override
            public void taskQueueFinished(TaskQueue task, Object sender)
            {
                // remove
                sending.remove(message_id);

                // notify
                callback(task6.messae_id);
            }
        };

        queue.start(null);
    }

    // delete
    public static final void DeleteMessage(long message_id)
    {
        // Queues a single database step with id 0 that deletes the message; no listener is set, so
        // nothing is notified and the outcome is not checked.
        TaskQueue queue = new TaskQueue();
        DBDeleteMessageTask task1 = new DBDeleteMessageTask();

        task1.message_id = message_id;

        queue.AddTask(0, task1);

        queue.start(null);
    }

    /**
     * Same single-step pattern as DeleteMessage, deleting a session by id.
     */
    public static final void DeleteSesion(long session_id)
    {
        TaskQueue queue = new TaskQueue();
        DBDeleteSessionTask task1 = new DBDeleteSessionTask();

        task1.session_id = session_id;

        queue.AddTask(0, task1);

        queue.start(null);
    }

    // delay
    public static void readMessage(long message_id)
    {
        // Batches read receipts: the first id after an empty list schedules a send 1000 ms later,
        // and ids arriving before then only join the list. Example: ids 7, 8 and 9 within that
        // second give one request with message_id=7%2c8%2c9.
        if (need_read.size() == 0)
        {
            need_read.add(message_id);

            new Handler()
            {
                {
                    this.sendMessageDelayed(this.obtainMessage(), 1000);
                }

                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);

                    // sending
                    StringBuffer buffer = new StringBuffer();

                    for (Long l : need_read)
                    {
                        buffer.append(l);
                        buffer.append("%2c");
                    }

                    // The list always holds at least the id that scheduled this send, so removing
                    // the last 3 characters only drops the trailing separator.
                    buffer.delete(buffer.length() - 3, buffer.length());

                    // copy for the follow use
                    final ArrayList<Long> readed = new ArrayList<Long>();

                    // A copy is handed to the database step because need_read is cleared as soon
                    // as the request is issued, before its response arrives.
                    readed.addAll(need_read);

                    // call API
                    Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(
                            "/message/read.json?&auth_token=&message_id=" + buffer.toString(),
                            null,
                            new HttpManagerListener()
                            {
                                @Override
                                public void httpUploadProgress(int pos, int size, AsyncTaskTransit arg)
                                {
                                }

                                @Override
                                public void httpFinished(HttpManager mgr, HttpResult res, AsyncTaskTransit arg, int id)
                                {
                                    int code = JsonUtils.getInteger(res.mJson, "code", -100);

                                    // Only a code of 1 marks the copied ids read in the database;
                                    // any other result leaves them unmarked locally, and they are
                                    // not queued again.
                                    if (code == 1)
                                    {
                                        TaskQueue queue = new TaskQueue();
                                        DBReadTask task1 = new DBReadTask();

                                        task1.message_ids = readed;

                                        queue.AddTask(1, task1);

                                        queue.start(null);
                                    }
                                }

                                @Override
                                public void httpDownloadProgress(int pos, int size, AsyncTaskTransit arg)
                                {
                                }
                            }, null, 0);

                    // clear read
                    need_read.clear();
                }
            };
        }
        else
        {
            need_read.add(message_id);
        }
    }

    // notify
    public static void callback(long message_id)
    {
        // notify the "Dialog" UI
        Common.GetSingletonsInstance().mDataFactory.EnumrateData(
                TalkingListData.class,
                null,
                new DataFactory.EnumrateCallback()
                {
                    // Walks each TalkingListData the data factory holds and sends a list-change
                    // callback to each one whose mList contains message_id; a list holding the id
                    // twice is notified twice. Elements are unboxed as Long, and true is returned
                    // for every list.
                    @Override
                    public boolean enumrate(Data data)
                    {
                        TalkingListData talking_list = (TalkingListData) data;
                        Iterator<?> iter = java.util.Arrays.asList(talking_list.mList).iterator();

                        while (iter.hasNext())
                        {
                            long my_message_id = ((Long) iter.next()).longValue();

                            if (my_message_id == message_id)
                            {
                                // update
                                talking_list.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
                            }
                        }

                        return true;
                    }
                });
    }

    /**
     * True only for a local message (negative id) that is in the sending list; example: -7 while
     * its queue runs gives true, while 42 gives false even if listed.
     */
    public static boolean IsConnection(long message_id)
    {
        // only the local messages can be connecting
        if (message_id < 0 && sending.indexOf(message_id) >= 0)
        {
            return true;
        }

        return false;
    }
}
