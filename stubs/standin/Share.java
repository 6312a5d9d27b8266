// Part of the server stand-in (see ApiServer): the reports of pages shared to WeChat, sent after
// the share to the report path that the share action names.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ApiServer.Member;

public class Share {
    /** person id -> the shares that person reported: {id, is_session, source, article, status} */
    private static final Map<Long, List<JSONObject>> sReports = new HashMap<Long, List<JSONObject>>();

    static void register(ApiServer s) {
        s.route("/share/report.json", r -> {
            Member me = r.me();
            JSONObject report = new JSONObject();
            for (String key : new String[]{"id", "is_session", "source", "article", "status"}) {
                report.put(key, r.get(key, ""));
            }
            synchronized (s) {
                sReports.computeIfAbsent(me.personId, id -> new ArrayList<JSONObject>()).add(report);
            }
            return null;
        });
    }

    /** The shares that person reported, oldest first. */
    public static List<JSONObject> reportsBy(ApiServer s, long personId) {
        synchronized (s) {
            return new ArrayList<JSONObject>(sReports.getOrDefault(personId, new ArrayList<JSONObject>()));
        }
    }
}
