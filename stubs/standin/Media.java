// Part of the server stand-in (see ApiServer): uploaded images, served back from the server's own
// URL, the avatar and the photo gallery (logos) of each person.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.ApiServer.ApiError;
import standin.ApiServer.Member;

class Media {

    static void register(ApiServer s) {
        s.route("/image/upload.json", r -> {
            r.me();
            return uploaded(s, s.storeImage(file(r)));
        });
        s.route("/image/uploadFullAvatar.json", r -> {
            Member me = r.me();
            String logo = r.get("logo", null);
            String id = s.storeImage(file(r));
            synchronized (s) {
                s.mFullImages.put(logo, id);
                if (me.logo.equals(s.imageUrl(logo, null))) {
                    me.avatarFull = s.imageUrl(id, me.avatarFull);
                }
            }
            return uploaded(s, id);
        });
        s.route("/image/file.jpg", r -> {
            synchronized (s) {
                byte[] image = s.mImages.get(r.get("id", ""));
                if (image == null) {
                    throw new ApiError(-1, "图片不存在");
                }
                return image;
            }
        });
        s.route("/person/updateAvatar.json", r -> {
            Member me = r.me();
            String id = image(s, r);
            synchronized (s) {
                me.logo = s.imageUrl(id, me.logo);
                // the full picture, once it has come; the avatar itself until then
                me.avatarFull = s.imageUrl(s.mFullImages.getOrDefault(id, id), me.avatarFull);
            }
            return null;
        });
        s.route("/logo/list.json", r -> {
            Member me = r.me();
            JSONArray list = new JSONArray();
            synchronized (s) {
                for (String id : me.logos) {
                    JSONObject row = new JSONObject();
                    row.put("logo", s.imageUrl(id, ""));
                    row.put("image_id", id);
                    list.add(row);
                }
            }
            JSONObject result = new JSONObject();
            result.put("list", list);
            result.put("stamp", list.size());
            result.put("more", 0);
            return result;
        });
        s.route("/logo/add.json", r -> {
            Member me = r.me();
            String id = image(s, r);
            synchronized (s) {
                me.logos.remove(id);
                me.logos.add(0, id);
            }
            return null;
        });
        s.route("/logo/delete.json", r -> {
            Member me = r.me();
            synchronized (s) {
                if (!me.logos.remove(r.get("image_id", ""))) {
                    throw new ApiError(-1, "照片不存在");
                }
            }
            return null;
        });
    }

    /** The gallery of m as the large-image viewer reads it: [{url}], newest first. */
    static JSONArray logoList(ApiServer s, Member m) {
        JSONArray logos = new JSONArray();
        for (String id : m.logos) {
            JSONObject logo = new JSONObject();
            logo.put("url", s.imageUrl(id, ""));
            logos.add(logo);
        }
        return logos;
    }

    static byte[] file(ApiServer.Request r) throws ApiError {
        byte[] data = r.files.get("ufile");
        if (data == null || data.length == 0) {
            throw new ApiError(-1, "没有收到图片");
        }
        return data;
    }

    /** The id of an uploaded image named by image_id. */
    static String image(ApiServer s, ApiServer.Request r) throws ApiError {
        String id = r.get("image_id", "");
        synchronized (s) {
            if (!s.mImages.containsKey(id)) {
                throw new ApiError(-1, "图片不存在");
            }
        }
        return id;
    }

    static JSONObject uploaded(ApiServer s, String id) {
        JSONObject result = new JSONObject();
        result.put("url", s.imageUrl(id, ""));
        result.put("image_id", id);
        return result;
    }
}
