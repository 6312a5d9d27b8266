// Part of the server stand-in (see ApiServer): profiles, registration, the people list, friends
// and the VoIP account of each person.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.ApiServer.ApiError;
import standin.ApiServer.Member;

class People {
    static final int PAGE = 30;

    static void register(ApiServer s) {
        s.route("/person/info.json", r -> {
            Member me = r.me();
            Member m = s.member(r.getLong("person_id"));
            if (m == null) {
                throw new ApiError(-1, "用户不存在");
            }
            synchronized (s) {
                if (m.blocked.contains(me.personId)) {
                    throw new ApiError(99, "你没有权限查看对方主页");
                }
                return profile(s, m, me);
            }
        });
        s.route("/person/reg_step2.json", r -> {
            Member me = r.me();
            synchronized (s) {
                me.name = r.get("name", me.name);
                me.gender = Integer.parseInt(r.get("gender", "0"));
                me.logo = s.imageUrl(r.get("logo", null), me.logo);
                me.birthday = Long.parseLong(r.get("birthday", "0"));
                me.sig = r.get("sig", me.sig);
                me.regStep = 2;
            }
            return null;
        });
        s.route("/person/reg_step3.json", r -> {
            Member me = r.me();
            JSONObject result = new JSONObject();
            synchronized (s) {
                result.put("getup", s.addAlarm(me, r.getLong("getup"), "起床").id);
                result.put("sleep", s.addAlarm(me, r.getLong("sleep"), "睡觉").id);
                me.regStep = 3;
            }
            return result;
        });
        s.route("/find/peopleList.json", r -> {
            Member me = r.me();
            int gender = Integer.parseInt(r.get("gender", "0"));
            synchronized (s) {
                if (r.params.containsKey("lat")) {
                    me.lat = Double.parseDouble(r.params.get("lat"));
                    me.lng = Double.parseDouble(r.params.get("lng"));
                    me.located = true;
                }
                List<Member> people = new ArrayList<Member>();
                for (Member m : s.mMembers.values()) {
                    if (m != me && m.regStep >= 2 && (gender == 0 || m.gender == gender)
                            && !m.blocked.contains(me.personId) && !me.blocked.contains(m.personId)) {
                        people.add(m);
                    }
                }
                final long now = s.now();
                people.sort(Comparator.comparingLong(m -> nextRing(m, now)));
                return page(s, people, me, r);
            }
        });
        s.route("/person/friendList.json", r -> {
            Member me = r.me();
            synchronized (s) {
                List<Member> friends = new ArrayList<Member>();
                for (long id : me.friends) {
                    friends.add(s.member(id));
                }
                return page(s, friends, me, r);
            }
        });
        s.route("/person/friendRequest.json", r -> {
            Member me = r.me();
            Member to = s.member(r.getLong("person_id"));
            if (to == null || to == me) {
                throw new ApiError(-1, "申请发送失败");
            }
            JSONObject result = new JSONObject();
            synchronized (s) {
                if (to.blocked.contains(me.personId)) {
                    throw new ApiError(99, "对方拒绝了你的申请");
                }
                s.mFriendRequests.put(s.mNextRequestId, new long[]{me.personId, to.personId});
                result.put("request_id", s.mNextRequestId++);
            }
            return result;
        });
        s.route("/person/black.json", r -> {
            Member me = r.me();
            Member m = s.member(r.getLong("person_id"));
            if (m == null || m == me) {
                throw new ApiError(-1, "拉黑失败");
            }
            synchronized (s) {
                me.blocked.add(m.personId);
                me.friends.remove(m.personId);
                m.friends.remove(me.personId);
            }
            return null;
        });
        s.route("/person/agreeFriend.json", r -> answerFriendRequest(s, r, true));
        s.route("/person/denyFriend.json", r -> answerFriendRequest(s, r, false));
        s.route("/voip/getaccount.json", r -> {
            Member me = r.me();
            Member m = s.member(r.getLong("person_id"));
            if (m == null) {
                throw new ApiError(-1, "用户不存在");
            }
            JSONObject result = new JSONObject();
            result.put("user_name", m.userName);
            if (m == me) {
                result.put("password", m.voipPassword);
            }
            return result;
        });
    }

    /** The asked person agrees to or denies a friend request; both become friends on agreeing. */
    static JSONObject answerFriendRequest(ApiServer s, ApiServer.Request r, boolean agree) throws ApiError {
        Member me = r.me();
        synchronized (s) {
            long[] request = s.mFriendRequests.get(r.getLong("request_id"));
            if (request == null || request[1] != me.personId) {
                throw new ApiError(-1, "申请已失效");
            }
            s.mFriendRequests.remove(r.getLong("request_id"));
            if (agree) {
                me.friends.add(request[0]);
                s.member(request[0]).friends.add(me.personId);
            }
        }
        JSONObject result = new JSONObject();
        result.put("result", agree ? "已同意" : "已拒绝");
        return result;
    }

    /** One page of people rows; stamp is the number of rows already sent. */
    static JSONObject page(ApiServer s, List<Member> people, Member viewer, ApiServer.Request r) {
        int start = Integer.parseInt(r.get("stamp", "0"));
        int num = Integer.parseInt(r.get("num", String.valueOf(PAGE)));
        JSONArray list = new JSONArray();
        for (int i = start; i < people.size() && i < start + num; i++) {
            list.add(row(s, people.get(i), viewer));
        }
        JSONObject result = new JSONObject();
        result.put("list", list);
        result.put("stamp", start + list.size());
        result.put("more", start + list.size() < people.size() ? 1 : 0);
        return result;
    }

    /** The alarm of m that rings next, or null. */
    static Alarm currentAlarm(Member m, long now) {
        Alarm next = null;
        for (Alarm a : m.alarms) {
            if (a.enabled && (next == null || a.nextRing(now) < next.nextRing(now))) {
                next = a;
            }
        }
        return next;
    }

    static long nextRing(Member m, long now) {
        Alarm a = currentAlarm(m, now);
        return a == null ? Long.MAX_VALUE : a.nextRing(now);
    }

    /** A row of the people lists: the person, their current alarm and how far away they are. */
    static JSONObject row(ApiServer s, Member m, Member viewer) {
        Alarm alarm = currentAlarm(m, s.now());
        JSONObject person = new JSONObject();
        person.put("person_id", m.personId);
        person.put("name", m.name);
        person.put("logo", m.logo);
        person.put("gender", m.gender);
        person.put("second", alarm == null ? 0 : alarm.second);
        JSONObject row = new JSONObject();
        row.put("person", person);
        if (alarm != null) {
            row.put("alarm", alarm.toJson());
        }
        row.put("distance", distance(viewer, m));
        row.put("call_count", s.waitingCallers(m, alarm));
        JSONObject extra = new JSONObject();
        extra.put("despise_days", 0);
        row.put("extra", extra);
        return row;
    }

    static String distance(Member a, Member b) {
        if (!a.located || !b.located) {
            return "";
        }
        double la1 = Math.toRadians(a.lat), la2 = Math.toRadians(b.lat);
        double h = Math.pow(Math.sin((la1 - la2) / 2), 2)
                + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(a.lng - b.lng) / 2), 2);
        double meters = 2 * 6378137 * Math.asin(Math.sqrt(h));
        return meters < 1000 ? Math.round(meters) + "m" : String.format("%.1fkm", meters / 1000);
    }

    /** A person as viewer sees them; reg_step only on the own profile. */
    static JSONObject profile(ApiServer s, Member m, Member viewer) {
        Alarm alarm = currentAlarm(m, s.now());
        JSONObject p = new JSONObject();
        p.put("person_id", m.personId);
        p.put("name", m.name);
        p.put("logo", m.logo);
        p.put("avatar_full", m.avatarFull);
        p.put("gender", m.gender);
        p.put("sig", m.sig);
        p.put("birthday", m.birthday);
        p.put("age", age(m.birthday, s.now()));
        p.put("relation", viewer.friends.contains(m.personId) ? 1 : 0);
        p.put("second", alarm == null ? 0 : alarm.second);
        if (alarm != null) {
            p.put("alarm", alarm.toJson());
        }
        p.put("logo_list", Media.logoList(s, m));
        if (m == viewer) {
            p.put("reg_step", m.regStep);
        }
        return p;
    }

    static int age(long birthdaySeconds, long now) {
        if (birthdaySeconds <= 0) {
            return 0;
        }
        return (int) ((now / 1000 - birthdaySeconds) / (365.25 * 24 * 3600));
    }
}
