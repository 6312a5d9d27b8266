// Part of the server stand-in (see ApiServer): one alarm of a person.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;

class Alarm {
    final long id;
    long second;
    int schedule = 127;
    boolean enabled = true;
    String title;
    long typeId;

    Alarm(long id, long second, String title) {
        this.id = id;
        this.second = second;
        this.title = title;
        this.typeId = Alarms.builtInTypeId(title);
    }

    /** The next ring after nowMs, in ms: second past midnight on a day of schedule (bit 0 Monday). */
    long nextRing(long nowMs) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(nowMs);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int d = 0; d <= 7; d++) {
            int weekday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            long ring = day.getTimeInMillis() + second * 1000;
            if ((schedule & (1 << weekday)) != 0 && ring > nowMs) {
                return ring;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return Long.MAX_VALUE;
    }

    JSONObject toJson() {
        JSONObject a = new JSONObject();
        a.put("id", id);
        a.put("second", second);
        a.put("schedule", schedule);
        a.put("enabled", enabled ? 1 : 0);
        JSONObject type = new JSONObject();
        type.put("id", typeId);
        type.put("title", title);
        a.put("alarm_type", type);
        return a;
    }
}
