// Part of the server stand-in (see ApiServer): the call rooms at people's alarms, where others wait
// to call them awake and the alarm's owner chooses one of them, and the call requests to people
// who are not friends, with the notification rows they make.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.ApiServer.ApiError;
import standin.ApiServer.Member;

public class Calls {
    /** Setting: how long /alarmCall/polling.json holds a request while its room does not change. */
    public static volatile long pollHoldMs = 25_000;
    /** How long an agreed call request can be used, in seconds. */
    static final long REQUEST_WINDOW_S = 3600;
    /** The notification group of the call requests. */
    static final String GROUP = "call_apply";
    static final String GROUP_TITLE = "通话申请";

    /** One ring (ts, epoch seconds) of one person's alarm: who waits, who wants to call, who is chosen. */
    static class Room {
        final Member owner;
        final long ts;
        final Set<Long> waiting = new LinkedHashSet<Long>();
        final Set<Long> callSet = new LinkedHashSet<Long>();
        long chosen;
        boolean done;
        long version;
        /** by person: the version the last poll answered with, and when */
        final Map<Long, long[]> polled = new HashMap<Long, long[]>();

        Room(Member owner, long ts) {
            this.owner = owner;
            this.ts = ts;
        }
    }

    static class Request {
        final long id, from, to, created;
        /** pending, agreed, denied or used */
        String status = "pending";
        long deadline;

        Request(long id, long from, long to, long created) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.created = created;
        }
    }

    private static final Map<String, Room> sRooms = new HashMap<String, Room>();
    private static final Map<Long, Request> sRequests = new LinkedHashMap<Long, Request>();
    private static long sNextRequestId = 1;

    static void register(ApiServer s) {
        s.route("/alarmCall/join.json", r -> {
            Member me = r.me();
            synchronized (s) {
                Room room = room(s, r);
                if (room.owner == me) {
                    throw new ApiError(-1, "不能叫自己起床");
                }
                room.waiting.add(me.personId);
                changed(s, room);
                return reply(s, room);
            }
        });
        s.route("/alarmCall/leave.json", r -> {
            Member me = r.me();
            synchronized (s) {
                Room room = room(s, r);
                if (room.waiting.remove(me.personId)) {
                    changed(s, room);
                }
                return reply(s, room);
            }
        });
        s.route("/alarmCall/joinCallSet.json", r -> {
            Member me = r.me();
            synchronized (s) {
                Room room = room(s, r);
                if (s.now() < room.ts * 1000) {
                    throw new ApiError(-1, "还没到Ta的起床时间");
                }
                if (room.owner == me) {
                    throw new ApiError(-1, "不能叫自己起床");
                }
                room.waiting.add(me.personId);
                room.callSet.add(me.personId);
                changed(s, room);
                return reply(s, room);
            }
        });
        s.route("/alarmCall/polling.json", r -> {
            Member me = r.me();
            synchronized (s) {
                Room room = room(s, r);
                // a poll right after the last answer waits for news; a first or late one gets the room at once
                long[] last = room.polled.get(me.personId);
                long end = System.currentTimeMillis() + pollHoldMs;
                if (last != null && System.currentTimeMillis() - last[1] < 2000) {
                    try {
                        while (room.version == last[0] && System.currentTimeMillis() < end) {
                            s.wait(end - System.currentTimeMillis());
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                room.polled.put(me.personId, new long[]{room.version, System.currentTimeMillis()});
                return reply(s, room);
            }
        });
        s.route("/alarmCall/choose.json", r -> {
            Member me = r.me();
            long chosen = r.getLong("person_id");
            synchronized (s) {
                Room room = room(s, r);
                if (room.owner != me) {
                    throw new ApiError(-1, "只有闹钟的主人才能选人");
                }
                if (s.now() < room.ts * 1000) {
                    throw new ApiError(-1, "闹钟还没响");
                }
                if (room.chosen != 0) {
                    throw new ApiError(-1, "已经选过人了");
                }
                if (!room.waiting.contains(chosen) && !room.callSet.contains(chosen)) {
                    throw new ApiError(-1, "Ta已经离开了");
                }
                room.chosen = chosen;
                changed(s, room);
                return reply(s, room);
            }
        });
        s.route("/callRequest/request.json", r -> {
            Member me = r.me();
            Member to = s.member(r.getLong("person_id"));
            if (to == null || to == me) {
                throw new ApiError(-1, "申请发送失败");
            }
            synchronized (s) {
                if (to.blocked.contains(me.personId)) {
                    throw new ApiError(99, "对方拒绝了你的申请");
                }
                for (Request q : sRequests.values()) {
                    if (q.from == me.personId && q.to == to.personId && (q.status.equals("pending") || usable(s, q))) {
                        throw new ApiError(-1, "已经申请过了，等对方回应吧");
                    }
                }
                Request q = new Request(sNextRequestId++, me.personId, to.personId, s.now() / 1000);
                sRequests.put(q.id, q);
                JSONObject result = new JSONObject();
                result.put("request_id", q.id);
                return result;
            }
        });
        s.route("/callRequest/agree.json", r -> {
            Member me = r.me();
            synchronized (s) {
                Request q = asked(r, me);
                q.status = "agreed";
                q.deadline = s.now() / 1000 + REQUEST_WINDOW_S;
                JSONObject result = new JSONObject();
                result.put("result", q.deadline);
                return result;
            }
        });
        s.route("/callRequest/deny.json", r -> {
            Member me = r.me();
            synchronized (s) {
                asked(r, me).status = "denied";
                JSONObject result = new JSONObject();
                result.put("result", "已拒绝");
                return result;
            }
        });
        s.route("/callRequest/check.json", r -> {
            Member me = r.me();
            synchronized (s) {
                Request q = sRequests.get(r.getLong("request_id"));
                if (q == null || q.from != me.personId || !usable(s, q)) {
                    throw new ApiError(-1, "临时通话须同意后使用且同一申请只能使用一次");
                }
            }
            return null;
        });
        s.route("/callRequest/finished.json", r -> {
            Member me = r.me();
            synchronized (s) {
                Request q = sRequests.get(r.getLong("request_id"));
                if (q == null || q.from != me.personId || !q.status.equals("agreed")) {
                    throw new ApiError(-1, "申请不存在");
                }
                q.status = "used";
            }
            return null;
        });
        s.route("/callRequest/phone.png", r -> {
            BufferedImage icon = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 40 * 40; i++) {
                icon.setRGB(i % 40, i / 40, new Color(0x4CAF50).getRGB());
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(icon, "png", png);
            } catch (IOException e) {
                throw new ApiError(-1, String.valueOf(e));
            }
            return png.toByteArray();
        });
        s.route("/voip/getaccountInfo.json", r -> {
            r.me();
            Member m = s.member(r.getLong("person_id"));
            if (m == null) {
                throw new ApiError(-1, "用户不存在");
            }
            JSONObject person = new JSONObject();
            person.put("person_id", m.personId);
            person.put("name", m.name);
            person.put("avatar_full", m.avatarFull);
            JSONObject account = new JSONObject();
            account.put("user_name", m.userName);
            JSONObject result = new JSONObject();
            result.put("person", person);
            result.put("account", account);
            return result;
        });
    }

    /** The room of alarm_id's ring at ts; made on first use. */
    static Room room(ApiServer s, ApiServer.Request r) throws ApiError {
        long alarmId = r.getLong("alarm_id");
        long ts = r.getLong("ts");
        for (Member m : s.mMembers.values()) {
            for (Alarm a : m.alarms) {
                if (a.id == alarmId) {
                    return sRooms.computeIfAbsent(alarmId + "@" + ts, key -> new Room(m, ts));
                }
            }
        }
        throw new ApiError(-1, "闹钟不存在");
    }

    static void changed(ApiServer s, Room room) {
        room.version++;
        s.notifyAll();
    }

    /** The room as the app reads it, in {"result": room}. */
    static JSONObject reply(ApiServer s, Room room) {
        String name = room.owner.name;
        JSONObject state = new JSONObject();
        JSONObject owner = person(room.owner);
        owner.put("avatar_full", room.owner.avatarFull);
        state.put("person", owner);
        JSONArray list = new JSONArray();
        for (long id : room.waiting) {
            list.add(person(s.member(id)));
        }
        state.put("list", list);
        if (room.chosen != 0) {
            JSONObject chosen = person(s.member(room.chosen));
            chosen.put("done", room.done ? 1 : 0);
            state.put("choosed", chosen);
        }
        JSONObject texts = new JSONObject();
        texts.put("waiting", name + "的闹钟还没响，到点再叫Ta");
        texts.put("call_tip", name + "的闹钟响了，快按呼叫叫Ta起床");
        texts.put("countdown_tip", "正在等" + name + "选人");
        texts.put("choosed_others_tip", name + "选了别人叫Ta起床");
        state.put("texts", texts);
        JSONObject result = new JSONObject();
        result.put("result", state);
        return result;
    }

    static JSONObject person(Member m) {
        JSONObject p = new JSONObject();
        p.put("person_id", m.personId);
        p.put("name", m.name);
        p.put("logo", m.logo);
        return p;
    }

    /** How many wait in the room of alarm_id's ring at ts (epoch seconds). */
    static int waiting(long alarmId, long ts) {
        Room room = sRooms.get(alarmId + "@" + ts);
        return room == null ? 0 : room.waiting.size();
    }

    /** Whether personId pressed call in the room of alarm_id's ring at ts. */
    public static boolean inCallSet(ApiServer s, long alarmId, long ts, long personId) {
        synchronized (s) {
            Room room = sRooms.get(alarmId + "@" + ts);
            return room != null && room.callSet.contains(personId);
        }
    }

    /** A confirmed VoIP call: the chosen caller's alarm call (type 1) to a room's owner is done. */
    static void confirmed(ApiServer s, JSONObject call) {
        if (call.getIntValue("type") != 1) {
            return;
        }
        for (Room room : sRooms.values()) {
            if (room.owner.personId == call.getLongValue("callee") && room.chosen == call.getLongValue("caller") && !room.done) {
                room.done = true;
                changed(s, room);
            }
        }
    }

    /** The pending request of request_id that asks me. */
    static Request asked(ApiServer.Request r, Member me) throws ApiError {
        Request q = sRequests.get(r.getLong("request_id"));
        if (q == null || q.to != me.personId || !q.status.equals("pending")) {
            throw new ApiError(-1, "申请已失效");
        }
        return q;
    }

    static boolean usable(ApiServer s, Request q) {
        return q.status.equals("agreed") && q.deadline > s.now() / 1000;
    }

    /**
     * Adds the notification rows of the call requests to and from me, each in the group GROUP,
     * and one row for the main list that opens that group.
     */
    static void notices(ApiServer s, Member me, List<JSONObject> rows) {
        int count = 0;
        for (Request q : sRequests.values()) {
            boolean asked = q.to == me.personId;
            if (!asked && q.from != me.personId) {
                continue;
            }
            Member other = s.member(asked ? q.from : q.to);
            String open = "jumpInApp|person|" + other.personId;
            JSONObject row = new JSONObject();
            row.put("id", "call_request" + q.id);
            row.put("group", GROUP);
            row.put("ts", q.created);
            row.put("title", other.name);
            row.put("gender", other.gender);
            row.put("content", text(asked ? "想和你通话" : "你向Ta申请了通话"));
            JSONObject image = new JSONObject();
            image.put("url", other.logo);
            image.put("action", open);
            row.put("image", image);
            row.put("action", open);
            // once agreed, the requester's row calls and the asked one's waits for the call
            JSONObject btn = new JSONObject();
            btn.put("url", s.baseUrl() + "/callRequest/phone.png");
            btn.put("action", asked ? "mqApi|toast|等Ta打过来吧" : "mqApi|apply_phone|" + q.to + "|" + q.id);
            if (usable(s, q)) {
                row.put("active", 1);
                row.put("active_imgbtn", btn);
                row.put("action", btn.getString("action"));
                row.put("countdown", q.deadline);
                row.put("temp_content", asked ? "你已同意通话" : "对方已同意，点击通话");
            } else if (q.status.equals("pending") && asked) {
                JSONArray btns = new JSONArray();
                btns.add(button("同意", "callRpc|/callRequest/agree.json?request_id=" + q.id));
                btns.add(button("拒绝", "callRpc|/callRequest/deny.json?request_id=" + q.id));
                row.put("btns", btns);
                row.put("active_imgbtn", btn);
            } else {
                row.put("result", q.status.equals("pending") ? "等待对方同意" : q.status.equals("denied") ? "已拒绝"
                        : q.status.equals("used") ? "已通话" : "已过期");
            }
            rows.add(row);
            count++;
        }
        if (count > 0) {
            JSONObject entry = new JSONObject();
            entry.put("id", GROUP);
            entry.put("title", GROUP_TITLE);
            entry.put("content", text(count + "条通话申请"));
            entry.put("action", "mqApi|gotoNotificationGroup|" + GROUP);
            rows.add(entry);
        }
    }

    static JSONArray text(String text) {
        JSONObject part = new JSONObject();
        part.put("C", 5);
        part.put("D", text);
        JSONArray hyper = new JSONArray();
        hyper.add(part);
        return hyper;
    }

    static JSONObject button(String name, String action) {
        JSONObject btn = new JSONObject();
        btn.put("name", name);
        btn.put("action", action);
        return btn;
    }
}
