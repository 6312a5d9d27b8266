// Part of the server stand-in (see ApiServer): private messages. A session is kept by its member
// set; every person has a queue of news (the messages others send them and the status changes of
// their own messages) that /message/polling.json hands out, holding the request until there is
// news or pollHoldMs passes, and that keeps each item until /message/feedback.json acknowledges
// its feedback_id.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import standin.ApiServer.ApiError;
import standin.ApiServer.Member;

public class Messages {
    /** How long a poll waits for news before it answers with an empty list (tests make it short). */
    public static volatile long pollHoldMs = 25_000;

    /** One message; content as the receivers get it (text as a hypertext array). */
    static class Message {
        long id, sessionId, senderId, createdAt;
        int type, status = 1;
        Object content;
    }

    private final ApiServer s;
    /** session id -> members, and the way back */
    private final Map<Long, Set<Long>> mSessions = new HashMap<Long, Set<Long>>();
    private final Map<Set<Long>, Long> mSessionOf = new HashMap<Set<Long>, Long>();
    private final Map<Long, Message> mMessages = new HashMap<Long, Message>();
    /** person id -> the news not yet acknowledged */
    private final Map<Long, List<JSONObject>> mNews = new HashMap<Long, List<JSONObject>>();
    private long mNextSessionId = 1, mNextMessageId = 1, mNextFeedbackId = 1;

    private Messages(ApiServer s) {
        this.s = s;
    }

    static void register(ApiServer s) {
        Messages m = new Messages(s);
        s.route("/message/start_session.json", m::startSession);
        s.route("/message/send.json", m::send);
        s.route("/message/polling.json", m::poll);
        s.route("/message/feedback.json", m::feedback);
        s.route("/message/read.json", m::read);
    }

    /** The session of exactly the listed people (the caller among them), made on first use. */
    private Object startSession(ApiServer.Request r) throws ApiError {
        Member me = r.me();
        Set<Long> members = new TreeSet<Long>(ids(r.get("user_id_list", "")));
        synchronized (s) {
            for (long id : members) {
                if (s.member(id) == null) {
                    throw new ApiError(-1, "用户不存在");
                }
            }
            if (members.size() < 2 || !members.contains(me.personId)) {
                throw new ApiError(-1, "会话成员不对");
            }
            Long id = mSessionOf.get(members);
            if (id == null) {
                id = mNextSessionId++;
                mSessions.put(id, members);
                mSessionOf.put(members, id);
            }
            JSONObject result = new JSONObject();
            result.put("sessionId", id);
            return result;
        }
    }

    /** A message from the caller into one of their sessions; each other member gets it as news. */
    private Object send(ApiServer.Request r) throws ApiError {
        Member me = r.me();
        int type = Integer.parseInt(r.get("type", "1"));
        String text = r.get("content", "");
        synchronized (s) {
            Set<Long> members = mSessions.get(r.getLong("session_id"));
            if (members == null || !members.contains(me.personId)) {
                throw new ApiError(-1, "会话不存在");
            }
            Message m = new Message();
            m.id = mNextMessageId++;
            m.sessionId = r.getLong("session_id");
            m.senderId = me.personId;
            m.type = type;
            m.createdAt = s.now() / 1000;
            if (type == 1) {
                JSONObject plain = new JSONObject();
                plain.put("C", 5);
                plain.put("D", text);
                m.content = new JSONArray(Arrays.<Object>asList(plain));
            } else {
                m.content = text.isEmpty() ? "" : JSON.parse(text);
            }
            mMessages.put(m.id, m);
            for (long to : members) {
                if (to != me.personId) {
                    JSONObject item = new JSONObject();
                    item.put("bossjiao", 1);
                    item.put("id", m.id);
                    item.put("type", m.type);
                    item.put("session_id", m.sessionId);
                    JSONObject person = new JSONObject();
                    person.put("person_id", me.personId);
                    person.put("name", me.name);
                    person.put("logo", me.logo);
                    item.put("person", person);
                    item.put("content", m.content);
                    item.put("created_at", m.createdAt);
                    item.put("status", m.status);
                    tell(to, item);
                }
            }
            JSONObject result = new JSONObject();
            result.put("message_id", m.id);
            result.put("created_at", m.createdAt);
            return result;
        }
    }

    /** The caller's news, messages with their status now; waits for some up to pollHoldMs. */
    private Object poll(ApiServer.Request r) throws ApiError {
        Member me = r.me();
        long end = System.currentTimeMillis() + pollHoldMs;
        synchronized (s) {
            List<JSONObject> news = news(me.personId);
            try {
                for (long left; news.isEmpty() && (left = end - System.currentTimeMillis()) > 0; ) {
                    s.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (JSONObject item : news) {
                if (item.getIntValue("bossjiao") == 1) {
                    item.put("status", mMessages.get(item.getLongValue("id")).status);
                }
            }
            JSONObject result = new JSONObject();
            result.put("list", new JSONArray(new ArrayList<Object>(news)));
            return result;
        }
    }

    /** Drops the acknowledged news of the caller. */
    private Object feedback(ApiServer.Request r) throws ApiError {
        Member me = r.me();
        Set<String> done = new HashSet<String>(Arrays.asList(r.get("feedback_id", "").split(",")));
        synchronized (s) {
            news(me.personId).removeIf(item -> done.contains(item.getString("feedback_id")));
        }
        return null;
    }

    /** The caller has read these messages sent to them: each sender learns of it. */
    private Object read(ApiServer.Request r) throws ApiError {
        Member me = r.me();
        synchronized (s) {
            for (long id : ids(r.get("message_id", ""))) {
                Message m = mMessages.get(id);
                if (m != null && m.senderId != me.personId && m.status != 3
                        && mSessions.get(m.sessionId).contains(me.personId)) {
                    m.status = 3;
                    JSONObject item = new JSONObject();
                    item.put("bossjiao", 0);
                    item.put("message_id", m.id);
                    item.put("change_status_to", m.status);
                    tell(m.senderId, item);
                }
            }
        }
        return null;
    }

    /** Queues item as news for a person under a new feedback id and wakes the waiting polls. */
    private void tell(long personId, JSONObject item) {
        item.put("feedback_id", String.valueOf(mNextFeedbackId++));
        news(personId).add(item);
        s.notifyAll();
    }

    private List<JSONObject> news(long personId) {
        return mNews.computeIfAbsent(personId, id -> new ArrayList<JSONObject>());
    }

    private static List<Long> ids(String list) throws ApiError {
        List<Long> ids = new ArrayList<Long>();
        for (String id : list.split(",")) {
            try {
                ids.add(Long.parseLong(id.trim()));
            } catch (NumberFormatException e) {
                throw new ApiError(-1, "参数不对");
            }
        }
        return ids;
    }
}
