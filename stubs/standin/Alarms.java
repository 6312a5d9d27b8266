// Part of the server stand-in (see ApiServer): a person's alarms (list, switch on and off, add,
// change, delete) and the alarm types they choose from.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.ApiServer.ApiError;
import standin.ApiServer.Member;

class Alarms {
    /** The types every person can choose; their ids are 1, 2, ... */
    static final String[] BUILT_IN_TYPES = {"起床", "睡觉", "午睡", "上班", "吃药"};

    private static long sNextTypeId = 100;

    /** The id of the built-in type with this title, or 0. */
    static long builtInTypeId(String title) {
        for (int i = 0; i < BUILT_IN_TYPES.length; i++) {
            if (BUILT_IN_TYPES[i].equals(title)) {
                return i + 1;
            }
        }
        return 0;
    }

    static void register(ApiServer s) {
        s.route("/alarm/list.json", r -> {
            Member me = r.me();
            JSONArray list = new JSONArray();
            synchronized (s) {
                for (Alarm a : me.alarms) {
                    list.add(a.toJson());
                }
            }
            JSONObject result = new JSONObject();
            result.put("list", list);
            return result;
        });
        s.route("/alarm/enable.json", r -> {
            Alarm a = own(s, r);
            synchronized (s) {
                a.enabled = true;
            }
            return null;
        });
        s.route("/alarm/disable.json", r -> {
            Alarm a = own(s, r);
            synchronized (s) {
                a.enabled = false;
            }
            return null;
        });
        s.route("/alarm/listAlarmType.json", r -> {
            Member me = r.me();
            JSONArray list = new JSONArray();
            synchronized (s) {
                for (long id : me.alarmTypes.keySet()) {
                    list.add(type(id, me.alarmTypes.get(id)));
                }
            }
            for (String title : BUILT_IN_TYPES) {
                list.add(type(builtInTypeId(title), title));
            }
            JSONObject result = new JSONObject();
            result.put("list", list);
            result.put("more", 0);
            return result;
        });
        s.route("/alarm/createAlarmType.json", r -> {
            Member me = r.me();
            String title = r.get("title", "").trim();
            if (title.isEmpty()) {
                throw new ApiError(-1, "类型不能为空");
            }
            synchronized (s) {
                long id = sNextTypeId++;
                me.alarmTypes.put(id, title);
                return type(id, title);
            }
        });
        s.route("/alarm/create.json", r -> {
            Member me = r.me();
            long second = second(r);
            int schedule = schedule(r);
            synchronized (s) {
                long typeId = r.getLong("alarm_type_id");
                Alarm a = s.addAlarm(me, second, typeTitle(me, typeId));
                a.typeId = typeId;
                a.schedule = schedule;
                JSONObject result = new JSONObject();
                result.put("id", a.id);
                return result;
            }
        });
        s.route("/alarm/update.json", r -> {
            Alarm a = own(s, r);
            long second = second(r);
            int schedule = schedule(r);
            synchronized (s) {
                long typeId = r.getLong("alarm_type_id");
                a.title = typeTitle(r.me(), typeId);
                a.typeId = typeId;
                a.second = second;
                a.schedule = schedule;
            }
            return null;
        });
        s.route("/alarm/delete.json", r -> {
            Alarm a = own(s, r);
            synchronized (s) {
                r.me().alarms.remove(a);
            }
            return null;
        });
    }

    /** The signed-in person's alarm named by alarm_id. */
    static Alarm own(ApiServer s, ApiServer.Request r) throws ApiError {
        Member me = r.me();
        long id = r.getLong("alarm_id");
        synchronized (s) {
            for (Alarm a : me.alarms) {
                if (a.id == id) {
                    return a;
                }
            }
        }
        throw new ApiError(-1, "闹钟不存在");
    }

    static long second(ApiServer.Request r) throws ApiError {
        long second = r.getLong("second");
        if (second < 0 || second >= 24 * 3600) {
            throw new ApiError(-1, "时间不对");
        }
        return second;
    }

    static int schedule(ApiServer.Request r) throws ApiError {
        int schedule = (int) r.getLong("schedule");
        if ((schedule & 127) == 0) {
            throw new ApiError(-1, "请选择闹钟重复的日子");
        }
        return schedule & 127;
    }

    /** The title of a built-in type or one of me's own. */
    static String typeTitle(Member me, long typeId) throws ApiError {
        if (typeId >= 1 && typeId <= BUILT_IN_TYPES.length) {
            return BUILT_IN_TYPES[(int) typeId - 1];
        }
        String title = me.alarmTypes.get(typeId);
        if (title == null) {
            throw new ApiError(-1, "闹钟类型不存在");
        }
        return title;
    }

    static JSONObject type(long id, String title) {
        JSONObject type = new JSONObject();
        type.put("id", id);
        type.put("title", title);
        return type;
    }
}
