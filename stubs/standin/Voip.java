// Part of the server stand-in (see ApiServer): the VoIP calls between people. The call itself runs
// over SIP (see org.pjsip.pjsua.pjsua); the server hands out the call's id and keeps what the two
// ends report about it.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import standin.ApiServer.ApiError;
import standin.ApiServer.Member;

public class Voip {
    /** The calls by id: caller, callee, type, temp_apply_id, confirmed, hung_up_by, disconnected_by, answered. */
    private static final Map<Long, JSONObject> sCalls = new HashMap<Long, JSONObject>();
    private static long sNextCallId = 1;

    static void register(ApiServer s) {
        s.route("/voip/start.json", r -> {
            Member me = r.me();
            Member callee = s.member(r.getLong("person_id"));
            if (callee == null || callee == me) {
                throw new ApiError(-1, "拨打失败");
            }
            int type = Integer.parseInt(r.get("type", "0"));
            JSONObject call = new JSONObject();
            synchronized (s) {
                if (callee.blocked.contains(me.personId)) {
                    throw new ApiError(99, "对方拒绝了你的通话");
                }
                if (type == 2 && !me.friends.contains(callee.personId)) {
                    throw new ApiError(-1, "你们还不是好友");
                }
                call.put("id", sNextCallId++);
                call.put("caller", me.personId);
                call.put("callee", callee.personId);
                call.put("type", type);
                JSONObject params = JSON.parseObject(r.get("params", "{}"));
                call.put("temp_apply_id", params.getIntValue("temp_apply_id"));
                sCalls.put(call.getLongValue("id"), call);
            }
            JSONObject result = new JSONObject();
            result.put("id", call.getLongValue("id"));
            return result;
        });
        s.route("/voip/confirm.json", r -> {
            JSONObject call = own(s, r);
            synchronized (s) {
                call.put("confirmed", true);
                Calls.confirmed(s, call);
            }
            return null;
        });
        s.route("/voip/hangup.json", r -> {
            JSONObject call = own(s, r);
            synchronized (s) {
                call.put("hung_up_by", r.me().personId);
                call.put("answered", Integer.parseInt(r.get("answered", "0")));
            }
            return null;
        });
        s.route("/voip/disconnect.json", r -> {
            JSONObject call = own(s, r);
            synchronized (s) {
                call.put("disconnected_by", r.me().personId);
                call.put("answered", Integer.parseInt(r.get("answered", "0")));
            }
            return null;
        });
    }

    /** The call of call_id that the signed-in person takes part in. */
    private static JSONObject own(ApiServer s, ApiServer.Request r) throws ApiError {
        Member me = r.me();
        synchronized (s) {
            JSONObject call = sCalls.get(r.getLong("call_id"));
            if (call == null || (call.getLongValue("caller") != me.personId && call.getLongValue("callee") != me.personId)) {
                throw new ApiError(-1, "通话不存在");
            }
            return call;
        }
    }

    /** What the server knows of the latest call person started, or null. */
    public static JSONObject latestCallBy(ApiServer s, long personId) {
        synchronized (s) {
            JSONObject latest = null;
            for (JSONObject call : sCalls.values()) {
                if (call.getLongValue("caller") == personId && (latest == null || call.getLongValue("id") > latest.getLongValue("id"))) {
                    latest = (JSONObject) call.clone();
                }
            }
            return latest;
        }
    }
}
