// Part of the server stand-in (see ApiServer): the notifications that the server's state makes
// for a person (with the unread count that goes into every signed reply), the black list,
// feedback and the linked accounts of other sites.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.ApiServer.ApiError;
import standin.ApiServer.Member;

class Settings {
    /** Adds the notification rows that the server's state makes for me; a row with a "group" shows only in that group's list. */
    interface Notices {
        void add(ApiServer s, Member me, List<JSONObject> rows);
    }

    static final List<Notices> NOTICES = new CopyOnWriteArrayList<Notices>();

    static {
        NOTICES.add(Settings::friendRequests);
        NOTICES.add(Calls::notices);
    }

    /** The sites whose accounts can be linked, by sns_id. */
    static final String[] SITES = {null, null, "QQ", "新浪微博", "人人网"};
    static final Color[] SITE_COLORS = {null, null, new Color(0x12B7F5), new Color(0xE6162D), new Color(0x005EAC)};

    static void register(ApiServer s) {
        s.route("/notification/list.json", r -> {
            Member me = r.me();
            String group = r.get("group", null);
            JSONArray list = new JSONArray();
            synchronized (s) {
                for (JSONObject row : rows(s, me)) {
                    if (Objects.equals(group, row.getString("group"))) {
                        list.add(row);
                        me.seenNotices.add(row.getString("id"));
                    }
                }
            }
            JSONObject result = list(list);
            if (Calls.GROUP.equals(group)) {
                JSONObject additional = new JSONObject();
                additional.put("title", Calls.GROUP_TITLE);
                result.put("additional", additional);
            }
            return result;
        });
        s.route("/person/black_list.json", r -> {
            Member me = r.me();
            JSONArray list = new JSONArray();
            synchronized (s) {
                for (long id : me.blocked) {
                    Member m = s.member(id);
                    JSONObject row = new JSONObject();
                    row.put("person_id", m.personId);
                    row.put("name", m.name);
                    row.put("logo_url", m.logo);
                    list.add(row);
                }
            }
            return list(list);
        });
        s.route("/person/unblack.json", r -> {
            Member me = r.me();
            synchronized (s) {
                if (!me.blocked.remove(r.getLong("person_id"))) {
                    throw new ApiError(-1, "对方不在你的黑名单中");
                }
            }
            return null;
        });
        s.route("/feedback/post.json", r -> {
            Member me = r.me();
            String content = r.get("content", "").trim();
            if (content.isEmpty()) {
                throw new ApiError(-1, "请输入反馈意见");
            }
            synchronized (s) {
                me.feedback.add(content);
            }
            return null;
        });
        s.route("/sns/list.json", r -> {
            Member me = r.me();
            JSONArray list = new JSONArray();
            synchronized (s) {
                for (int site = 2; site < SITES.length; site++) {
                    JSONObject row = new JSONObject();
                    row.put("sns_id", site);
                    row.put("name", SITES[site]);
                    row.put("is_bind", me.boundSites.contains(site) ? 1 : 0);
                    row.put("sns_list_yes", s.baseUrl() + "/sns/icon.png?sns_id=" + site + "&bound=1");
                    row.put("sns_list_no", s.baseUrl() + "/sns/icon.png?sns_id=" + site + "&bound=0");
                    list.add(row);
                }
            }
            return list(list);
        });
        s.route("/sns/bind.json", r -> link(s, r, true));
        s.route("/sns/unbind.json", r -> link(s, r, false));
        s.route("/sns/icon.png", r -> {
            int site = site(r);
            BufferedImage icon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Color color = "1".equals(r.get("bound", "0")) ? SITE_COLORS[site] : Color.LIGHT_GRAY;
            for (int i = 0; i < 32 * 32; i++) {
                icon.setRGB(i % 32, i / 32, color.getRGB());
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(icon, "png", png);
            } catch (IOException e) {
                throw new ApiError(-1, String.valueOf(e));
            }
            return png.toByteArray();
        });
    }

    /** The unread counts of the person who signed r (null for an unsigned request). */
    static JSONObject messageNo(ApiServer s, ApiServer.Request r) {
        Member me;
        try {
            me = r.me();
        } catch (ApiError notSigned) {
            return null;
        }
        int unread = 0;
        synchronized (s) {
            for (JSONObject row : rows(s, me)) {
                unread += row.getIntValue("unread_count");
            }
        }
        JSONObject counts = new JSONObject();
        counts.put("notification", unread);
        return counts;
    }

    /** All rows of me, newest first, each with the time it first showed and whether me has listed it. */
    static List<JSONObject> rows(ApiServer s, Member me) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (Notices n : NOTICES) {
            n.add(s, me, rows);
        }
        for (JSONObject row : rows) {
            String id = row.getString("id");
            me.noticeTimes.putIfAbsent(id, s.now() / 1000);
            row.put("ts", me.noticeTimes.get(id));
            row.put("unread_count", me.seenNotices.contains(id) ? 0 : 1);
        }
        rows.sort((a, b) -> Long.compare(b.getLongValue("ts"), a.getLongValue("ts")));
        return rows;
    }

    /** A pending friend request to me: tapping it opens the asker, its buttons agree or deny. */
    static void friendRequests(ApiServer s, Member me, List<JSONObject> rows) {
        for (Map.Entry<Long, long[]> request : s.mFriendRequests.entrySet()) {
            Member from = s.member(request.getValue()[0]);
            if (request.getValue()[1] != me.personId || from == null) {
                continue;
            }
            String open = "jumpInApp|person|" + from.personId;
            JSONObject row = new JSONObject();
            row.put("id", "friend" + request.getKey());
            row.put("title", from.name);
            row.put("gender", from.gender);
            row.put("content", JSONArray.parse("[{\"C\":5,\"D\":\"请求加你为好友\"}]"));
            JSONObject image = new JSONObject();
            image.put("url", from.logo);
            image.put("action", open);
            row.put("image", image);
            row.put("action", open);
            JSONArray btns = new JSONArray();
            btns.add(button("同意", "callRpc|/person/agreeFriend.json?request_id=" + request.getKey()));
            btns.add(button("拒绝", "callRpc|/person/denyFriend.json?request_id=" + request.getKey()));
            row.put("btns", btns);
            rows.add(row);
        }
    }

    static JSONObject button(String name, String action) {
        JSONObject btn = new JSONObject();
        btn.put("name", name);
        btn.put("action", action);
        return btn;
    }

    /** A whole list in one page. */
    static JSONObject list(JSONArray rows) {
        JSONObject result = new JSONObject();
        result.put("list", rows);
        result.put("stamp", rows.size());
        result.put("more", 0);
        return result;
    }

    static int site(ApiServer.Request r) throws ApiError {
        long site = r.getLong("sns_id");
        if (site < 2 || site >= SITES.length) {
            throw new ApiError(-1, "不支持该网站");
        }
        return (int) site;
    }

    /** Links or unlinks me's account of the site sns_id. */
    static Object link(ApiServer s, ApiServer.Request r, boolean bind) throws ApiError {
        Member me = r.me();
        int site = site(r);
        synchronized (s) {
            if (bind ? !me.boundSites.add(site) : !me.boundSites.remove(site)) {
                throw new ApiError(-1, bind ? "已经绑定了" + SITES[site] : "没有绑定" + SITES[site]);
            }
        }
        return null;
    }
}
