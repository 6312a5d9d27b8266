// Part of the server stand-in (see ApiServer): the chat's attachments besides images (those are in
// Media): voice messages, stored and served back at /storage/audio/<id> (a route that ends in '/'
// serves the paths under it), and the address of a position, made from its coordinates.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import standin.ApiServer.ApiError;

class Attachments {
    static final String AUDIO = "/storage/audio/";

    static void register(ApiServer s) {
        Map<String, byte[]> audio = new HashMap<String, byte[]>();
        s.route("/storage/audioUpload.json", r -> {
            r.me();
            r.getLong("length");
            byte[] data = r.files.get("attachment");
            if (data == null || data.length == 0) {
                throw new ApiError(-1, "没有收到语音");
            }
            JSONObject result = new JSONObject();
            synchronized (s) {
                String id = String.valueOf(audio.size() + 1);
                audio.put(id, data);
                result.put("id", id);
            }
            return result;
        });
        s.route(AUDIO, r -> {
            synchronized (s) {
                byte[] data = audio.get(r.path.substring(AUDIO.length()));
                if (data == null) {
                    throw new ApiError(-1, "语音不存在");
                }
                return data;
            }
        });
        s.route("/lbs/address.json", r -> {
            r.me();
            double lat, lng;
            try {
                lat = Double.parseDouble(r.get("lat", ""));
                lng = Double.parseDouble(r.get("lng", ""));
            } catch (NumberFormatException e) {
                throw new ApiError(-1, "缺少坐标");
            }
            JSONObject result = new JSONObject();
            result.put("address", String.format(Locale.ROOT, "%s%.4f° %s%.4f°",
                    lat < 0 ? "南纬" : "北纬", Math.abs(lat), lng < 0 ? "西经" : "东经", Math.abs(lng)));
            return result;
        });
    }
}
