// Part of the server stand-in (see ApiServer): editing the own profile, ending a friendship and
// reporting a person.
package standin;

import com.alibaba.fastjson.JSONObject;

import standin.ApiServer.ApiError;
import standin.ApiServer.Member;

class Profile {

    static void register(ApiServer s) {
        s.route("/person/update.json", r -> {
            Member me = r.me();
            String name = r.get("name", me.name);
            if (name.trim().isEmpty()) {
                throw new ApiError(-1, "昵称不能为空");
            }
            synchronized (s) {
                me.name = name;
                me.gender = Integer.parseInt(r.get("gender", String.valueOf(me.gender)));
                me.sig = r.get("sig", me.sig);
                me.birthday = Long.parseLong(r.get("birthday", String.valueOf(me.birthday)));
                me.logo = s.imageUrl(r.get("logo", null), me.logo);
            }
            return null;
        });
        s.route("/person/removeFriend.json", r -> {
            Member me = r.me();
            Member m = s.member(r.getLong("person_id"));
            synchronized (s) {
                if (m == null || !me.friends.remove(m.personId)) {
                    throw new ApiError(-1, "你们还不是好友");
                }
                m.friends.remove(me.personId);
            }
            return null;
        });
        s.route("/feedback/report.json", r -> {
            Member me = r.me();
            Member m = s.member(r.getLong("person_id"));
            if (m == null) {
                throw new ApiError(-1, "被举报的用户不存在");
            }
            JSONObject report = new JSONObject();
            report.put("from", me.personId);
            report.put("person_id", m.personId);
            report.put("type", Integer.parseInt(r.get("type", "2")));
            report.put("content", r.get("content", ""));
            synchronized (s) {
                s.mReports.add(report);
            }
            return null;
        });
    }
}
