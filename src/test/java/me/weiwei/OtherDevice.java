package me.weiwei;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import standin.ApiServer;

/** Another person's phone: it signs in to the server stand-in and calls its paths as that person. */
public class OtherDevice {
    public final long personId;
    public final String token;

    /** A registered person with this name and gender, who gets up at getupSecond and sleeps 12 hours later. */
    public OtherDevice(String name, int gender, long getupSecond) throws Exception {
        // The anonymous sign-in must come first: the calls below read token, which is set from its
        // reply.
        JSONObject identity = call("/auth/anonymous.json", "uuid", UUID.randomUUID().toString()).getJSONObject("result");
        personId = identity.getLongValue("person_id");
        token = identity.getString("auth_token");
        call("/person/reg_step2.json", "name", name, "gender", String.valueOf(gender), "birthday", "631152000");
        // Sleep is wake plus 12 h, wrapped at a day of 86400 s. Wake 79200 (22:00) gives 122400 %
        // 86400 = 36000 (10:00).
        call("/person/reg_step3.json", "getup", String.valueOf(getupSecond), "sleep", String.valueOf((getupSecond + 12 * 3600) % 86400));
    }

    private OtherDevice(String token) {
        this.personId = 0;
        this.token = token;
    }

    /** The paths as called by whoever holds token (e.g. this device's own account). */
    public static OtherDevice signedInAs(String token) {
        return new OtherDevice(token);
    }

    /** GETs path with the pairs key, value, ... and this device's token; returns the reply. */
    public JSONObject call(String path, String... pairs) throws Exception {
        // The fixed x=1 lets every later pair start with '&'.
        StringBuilder url = new StringBuilder("http://127.0.0.1:" + ApiServer.PORT + path + "?x=1");
        if (token != null) {
            url.append("&auth_token=").append(token);
        }
        // Pairs come as key then value. An odd count throws on the missing value, and keys go into
        // the URL unencoded.
        for (int i = 0; i < pairs.length; i += 2) {
            url.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        // A non-2xx reply makes getInputStream throw, so a failed call fails the test.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), "UTF-8"));
        }
    }
}
